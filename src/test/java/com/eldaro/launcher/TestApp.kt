package com.eldaro.launcher

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.eldaro.launcher.game.GameInstaller
import com.eldaro.launcher.server.GameSettingsStore
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerState
import com.eldaro.launcher.world.OSMImport
import com.eldaro.launcher.world.WorldPacks
import java.net.ServerSocket
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test support. Under Robolectric the app's Kotlin objects outlive a test, so each test starts
 * as a fresh process would: [start] forgets what the objects hold, writes the saved settings the
 * test chooses and runs the app's start-up.
 */
object TestApp {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Saved settings that start nothing and reach nothing: free ports, no server at start. */
    fun quiet(mode: ServerMode = ServerMode.EMBEDDED) = LauncherPrefs(
        autoLaunch = false, serverMode = mode, startServerOnLaunch = false,
        serverPort = freePort(), serverPlainPort = freePort(), gameEditorPort = freePort(),
        profileSiteURL = "http://127.0.0.1:${freePort()}",
    )

    fun start(prefs: LauncherPrefs = quiet()) {
        forgetProcess()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Paths.init(app)
        LauncherPrefs.save(prefs)
        Launcher.init(app)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closes the test's activity after it: one left open (a focused text field's cursor blinks
     *  for ever) would keep Compose from being idle in the tests that follow. */
    class Closing : org.junit.rules.ExternalResource() {
        override fun after() {
            scenario?.close()
            scenario = null
        }
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; idle() }

    /** The app is closed and started again: memory goes, files stay. */
    fun restart(scenario: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        scenario.close()
        forgetProcess()
        Launcher.init(app)
        return launch()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activities started since the last look. */
    fun started(): List<android.content.Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The document Android's picker hands back for the activity just started. */
    fun pick(scenario: ActivityScenario<MainActivity>, file: java.io.File) = scenario.onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
    }

    /** Android now has the game installed, with a launcher activity and a marker of [stamp]. */
    fun installGame(stamp: String = "stand-in-1", launchable: Boolean = true) {
        val apk = java.io.File(app.cacheDir, "installed-game.apk")
        java.util.zip.ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("assets/eldaro-game.json"))
            zip.write("""{"version": "0.35.0", "stamp": "$stamp"}""".toByteArray())
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(android.content.pm.PackageInfo().apply {
            packageName = GameInstaller.PACKAGE
            versionName = "0.35.0"
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                packageName = GameInstaller.PACKAGE
                sourceDir = apk.path
            }
        })
        if (!launchable) return
        val main = android.content.ComponentName(GameInstaller.PACKAGE, "${GameInstaller.PACKAGE}.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
            .apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
    }

    /** Waits (off the clock of the main looper) until [check] holds. */
    fun waitFor(what: String, seconds: Int = 60, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle()
            Thread.sleep(20)
        }
    }

    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    private fun set(owner: Any, name: String, value: Any?) = field(owner, name).set(owner, value)

    @Suppress("UNCHECKED_CAST")
    private fun flow(owner: Any, name: String, value: Any?) {
        (field(owner, name).get(owner) as MutableStateFlow<Any?>).value = value
    }

    private fun forgetProcess() {
        set(Launcher, "initialised", false)
        set(Launcher, "started", false)
        set(Launcher, "vanillaRun", false)
        for (name in listOf("_countdown", "_launchError", "_updateUrl")) flow(Launcher, name, null)
        (field(WSLog, "file").get(WSLog) as java.io.Closeable?)?.close()
        set(WSLog, "file", null)
        WSLog.clear()
        flow(EldaroNews, "_items", emptyList<Any>())
        flow(EldaroNews, "_seenAt", 0L)
        (field(EldaroProfile, "loop").get(EldaroProfile) as Job?)?.cancel()
        set(EldaroProfile, "loop", null)
        for (name in listOf("_trainer", "_rank", "_note", "_invite")) flow(EldaroProfile, name, null)
        (field(Notifier, "announced").get(Notifier) as MutableSet<*>).clear()
        set(PythonServer, "boot", null)
        set(PythonServer, "runningTunnel", null)
        flow(PythonServer, "_state", ServerState.STOPPED)
        flow(PythonServer, "_error", null)
        GameInstaller.clearPhase()
        for (name in listOf("_catalog", "_installed", "_phases", "_imports")) {
            flow(WorldPacks, name, if (name == "_catalog") emptyList<Any>() else emptyMap<Any, Any>())
        }
        flow(WorldPacks, "_catalogError", null)
        set(WorldPacks, "catalogURL", null)
        (field(OSMImport, "running").get(OSMImport) as MutableMap<*, *>).clear()
        set(GameSettingsStore, "root", JSONObject())
        set(GameSettingsStore, "pending", false)
        set(GameSettingsStore, "help", emptyMap<String, String>())
    }
}

/** The profile website's stand-in (stubs/site/site.py) on a free port of 127.0.0.1. */
class StandInSite(data: java.io.File? = null) : java.io.Closeable {
    private val process = ProcessBuilder(listOf("python3", "stubs/site/site.py") +
        (data?.let { listOf("--data", it.path) } ?: emptyList())).redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().let { out ->
        val first = out.readLine() ?: error("the stand-in site did not start")
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        first
    }

    override fun close() = process.destroy()
}

/** An HTTP server on a free port of 127.0.0.1 that serves [files] by path (HEAD too), else 404. */
class FileServer : java.io.Closeable {
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            when {
                body == null -> exchange.sendResponseHeaders(404, -1)
                exchange.requestMethod == "HEAD" -> {
                    exchange.responseHeaders.set("Content-Length", body.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                }
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            exchange.close()
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
