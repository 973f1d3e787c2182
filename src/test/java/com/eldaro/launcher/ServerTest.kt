/*
 * Robolectric tests that drive MainActivity through an empty Compose rule and check the embedded
 * server end to end. They check PythonServer.state changes, HTTP replies on loopback, the config
 * content provider's JSON, settings.json on disk, posted notifications and the intents the app
 * starts. Each test calls TestApp.start with prefs before launching, usually through open, and the
 * @After hook stops the server so the next test does not find one already running. The helpers
 * re-read shared state on every call: get takes the plain port from the current prefs, and
 * settings parses the file again each time.
 */
package com.eldaro.launcher

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerService
import com.eldaro.launcher.server.ServerState
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()

    /**
     * The wait is for "not RUNNING" rather than STOPPED, so a test that ends with the server
     * FAILED or already stopped still gets past this hook.
     */
    @After
    fun stopTheServer() {
        PythonServer.stop()
        TestApp.waitFor("the server to stop") { PythonServer.state.value != ServerState.RUNNING }
    }

    /**
     * The scenario is returned so tests can reach the activity's views, for example to find its
     * WebView.
     */
    private fun open(tab: String, prefs: LauncherPrefs = TestApp.quiet()): androidx.test.core.app.ActivityScenario<MainActivity> {
        TestApp.start(prefs)
        return TestApp.launch().also { compose.onNodeWithText(tab).performClick() }
    }

    /**
     * It scrolls before clicking because the target may sit below the visible part of a scrolling
     * column.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun awaitServer(state: ServerState) = TestApp.waitFor("the server to be $state") { PythonServer.state.value == state }

    /**
     * The default port is read from Launcher.prefs at each call, so a test that changed the prefs
     * reaches the port it set.
     */
    private fun get(path: String, port: Int = Launcher.prefs.value.serverPlainPort) =
        URL("http://127.0.0.1:$port$path").readText()

    /**
     * The file is parsed again on every call, so each assertion sees what is on disk at that
     * moment.
     */
    private fun settings() = JSONObject(Paths.settingsFile.readText())

    @Test
    fun startAndStopFromTheServerTabAndFromTheNotification() {
        open("Server")
        tap("Start")
        awaitServer(ServerState.RUNNING)
        compose.onNodeWithText("running").assertIsDisplayed()
        // This waits for the log line first, so that advancing the clock afterwards is enough for
        // the screen to show it.
        TestApp.waitFor("the server's lines") { WSLog.lines().any { "[server] listening on 127.0.0.1" in it } }
        compose.mainClock.advanceTimeBy(1000) // the live output looks twice a second
        // It matches a substring because the shown line carries more than this text.
        compose.onNodeWithText("listening on 127.0.0.1", substring = true).performScrollTo().assertIsDisplayed()
        tap("Stop")
        awaitServer(ServerState.STOPPED)
        compose.onNodeWithText("stopped").performScrollTo().assertIsDisplayed()

        tap("Start")
        awaitServer(ServerState.RUNNING)
        // Posted notifications are read from the shadow NotificationManager; "android.title" is
        // the key Notification uses for its title extra.
        val notices = shadowOf(TestApp.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getString("android.title") == "Server running" })
        // Robolectric records started services instead of running them. The sequence drains that
        // queue until it returns null, and the first intent is the one the launcher sent when the
        // server started.
        val keepAlive = generateSequence { shadowOf(TestApp.app).nextStartedService }.first()
        assertEquals(ServerService::class.java.name, keepAlive.component?.className)
        // The service is built by hand from the captured intent, and onCreate and onStartCommand
        // are run with start id 1.
        val service = Robolectric.buildService(ServerService::class.java, keepAlive).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // single also checks that the notification has exactly one action titled Stop.
        val stop = notification.actions.single { it.title == "Stop" }
        stop.actionIntent.send()
        TestApp.idle()
        // Sending the PendingIntent only queues a service start, so the last intent in the queue
        // is the stop request. It is then delivered by hand with start id 2.
        val stopIntent = generateSequence { shadowOf(TestApp.app).nextStartedService }.last()
        service.withIntent(stopIntent).startCommand(0, 2)
        awaitServer(ServerState.STOPPED)
        // isStoppedBySelf shows that the service called stopSelf on its own.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /**
     * Tapping Eldaro brings the server to RUNNING. The tunnel endpoint on the plain port names the
     * target, the connection test reports an encrypted link, and the standing file feeds the Play
     * tab.
     */
    @Test
    fun onlineModeRunsTheServerForTheTargetTestsItAndShowsTheStanding() {
        open("Server")
        tap("Eldaro")
        awaitServer(ServerState.RUNNING)
        compose.onNodeWithText("encrypted").assertIsDisplayed()
        assertEquals("203.0.113.10:8888", JSONObject(get("/eldaro/tunnel")).getString("target"))
        tap("Test connection")
        // The wait allows up to 20 s because the connection test goes over the network before the
        // result text appears.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Connected to gameserver.example, encrypted.", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("(stand-in CA)", substring = true).assertIsDisplayed()
        assertTrue(WSLog.lines().any { "[net] online test 203.0.113.10:8888: Connected" in it })

        // This refresh runs before standing.json exists, so the profile shows the no-leaderboard
        // note.
        EldaroProfile.refresh()
        TestApp.waitFor("the standing") { EldaroProfile.note.value == "This server has no leaderboard." }
        File(Paths.dataDir, "standing.json").writeText("""{"ok": true, "username": "Ash", "rank": 3, "total": 120,
            "referral": {"code": "ASH 1", "invited": 2, "counted": 1}}""")
        // The profile poll only notices the new file after the main looper has been advanced.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS) // the next poll of the standing
        TestApp.waitFor("the standing") { EldaroProfile.trainer.value == "Ash" }
        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithText("Ash").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("#3 of 120").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("2 joined with your link, 1 reached level 5.").performScrollTo()
        compose.onNodeWithText("  Share").performClick()
        // The share button starts a chooser whose EXTRA_INTENT wraps the send intent that carries
        // the text.
        val chooser = TestApp.started().last()
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The referral code "ASH 1" shows up as ASH+1 because its space is encoded as a plus in
        // the query string.
        assertTrue(text, text.endsWith("/register.html?ref=ASH+1"))
    }

    /**
     * A content-provider call returns the config JSON, and this test follows how it changes across
     * embedded, remote, off and online modes and the vanilla play button.
     */
    @Test
    fun theGameGetsItsSettingsFromTheLauncherWhichStartsTheServer() {
        val pool = Executors.newSingleThreadExecutor()
        /** The game asks from its own process: off the launcher's main thread. */
        fun askAsTheGame(): JSONObject {
            // The call is made on a pool thread so it does not run on the launcher's main thread.
            val answer = pool.submit<JSONObject> {
                val bundle = TestApp.app.contentResolver.call(Uri.parse("content://com.eldaro.launcher.config"), "config", null, null)
                JSONObject(bundle!!.getString("config")!!)
            }
            // The test thread polls through TestApp.waitFor instead of blocking in get(), and
            // calls get() only once the future is done.
            TestApp.waitFor("the launcher's answer") { answer.isDone }
            return answer.get()
        }
        open("Server")
        TestApp.installGame()
        var config = askAsTheGame()
        assertEquals("running", config.getString("server"))
        assertEquals(PythonServer.state.value, ServerState.RUNNING)
        // The mods are compared as serialised JSON strings, so keys and values must match as the
        // two objects print.
        assertEquals(Launcher.mods.value.toJson().getJSONObject("mods").toString(), config.getJSONObject("mods").toString())
        val net = config.getJSONObject("net")
        assertTrue(net.getBoolean("enabled"))
        assertEquals("127.0.0.1", net.getString("host"))
        assertEquals(Launcher.prefs.value.serverPort, net.getInt("port"))
        assertTrue(WSLog.lines().any { "[config]" in it })

        // In remote mode the host comes from the text field, the port is 443, and the map-tile
        // host is left out of hostnames.
        tap("On a PC")
        compose.onNodeWithText("Host").performTextReplacement("192.168.1.20")
        config = askAsTheGame()
        assertEquals("192.168.1.20", config.getJSONObject("net").getString("host"))
        assertEquals(443, config.getJSONObject("net").getInt("port"))
        assertFalse(config.getJSONObject("net").getJSONArray("hostnames").toString().contains(Launcher.MAP_TILE_HOST))

        Launcher.updatePrefs { it.copy(serverMode = ServerMode.OFF) }
        assertFalse(askAsTheGame().getJSONObject("net").getBoolean("enabled"))

        // Online mode still points the game at the local server on 127.0.0.1.
        Launcher.updatePrefs { it.copy(serverMode = ServerMode.ONLINE) }
        config = askAsTheGame()
        assertEquals("running", config.getString("server"))
        assertEquals("127.0.0.1", config.getJSONObject("net").getString("host"))
        assertTrue(config.getJSONObject("net").getBoolean("enabled"))

        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithText("Play Vanilla").performClick()
        config = askAsTheGame()
        val mods = config.getJSONObject("mods")
        assertTrue(mods.getBoolean("plain_login"))
        // With Play Vanilla, every mod key the launcher knows is false, and plain_login is true.
        assertTrue(Launcher.mods.value.mods.keys.all { !mods.getBoolean(it) })
        pool.shutdown()
    }

    /**
     * update.json demands an update because launcherBuild is below minBuild. Launcher.updateUrl
     * then gets set, and the update button starts exactly one intent with that URL.
     */
    @Test
    fun anOutdatedLauncherIsSentToTheUpdatePage() {
        TestApp.start(TestApp.quiet(ServerMode.ONLINE))
        File(Paths.dataDir, "update.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"updateRequired": true, "updateURL": "http://127.0.0.1:1/launcher.apk", "launcherBuild": 493295, "minBuild": 500000}""")
        TestApp.installGame()
        TestApp.launch()
        TestApp.waitFor("the server's verdict") { Launcher.updateUrl.value != null }
        compose.onNodeWithText("The server needs a newer launcher: Play opens the update page.").assertIsDisplayed()
        compose.onNodeWithText("Update the launcher").performClick()
        val opened = TestApp.started()
        // Only the started intent is checked; nothing is fetched from that URL.
        assertEquals(listOf("http://127.0.0.1:1/launcher.apk"), opened.map { it.dataString })
    }

    /**
     * A loopback ServerSocket on an ephemeral port (port 0) takes the port first. That port is
     * then given as serverPlainPort, so the server cannot bind it and ends in FAILED. use closes
     * the socket once FAILED is seen.
     */
    @Test
    fun aServerThatFailsShowsTheProblemOnPlayWithTheLogAndAReport() {
        java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { taken ->
            open("Server", TestApp.quiet().copy(serverPlainPort = taken.localPort))
            tap("Start")
            awaitServer(ServerState.FAILED)
        }
        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithText("The server stopped").performScrollTo().assertIsDisplayed()
        // The error text must be non-null once the state is FAILED; it is reused below to find the
        // report field and the log line.
        val error = PythonServer.error.value!!
        assertTrue(error, error.startsWith("The server could not start"))
        tap("Report this problem")
        // The report dialog's editable field is pre-filled with the server error.
        compose.onNode(hasSetTextAction() and hasText(error)).assertIsDisplayed() // the report starts with the error
        compose.onNodeWithText("Cancel").performClick()
        tap("Open the log")
        compose.onNodeWithText(error, substring = true).assertIsDisplayed()
    }

    /**
     * The Mods tab only offers these options once the server has run. Each choice is read back
     * from settings.json right after the tap, without advancing the looper.
     */
    @Test
    fun generationTwoAndANameColourLandInSettingsJson() {
        open("Mods")
        compose.onNodeWithText("Start the server once, then these can be set.").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Server").performClick()
        tap("Start")
        awaitServer(ServerState.RUNNING)
        tap("Generation 2")
        assertTrue(settings().getJSONObject("spawns").getBoolean("gen2_enabled"))

        compose.onNodeWithText("Mods").performClick()
        tap("Trainer name")
        tap("Gold")
        assertEquals("gold", settings().getJSONObject("names").getString("trainer_color"))
    }

    /**
     * Three quick edits, a switch, a number and a list, produce exactly one more "saved
     * settings.json" log line once the looper has run 1 s.
     */
    @Test
    fun theSettingsEditorEditsSwitchesNumbersAndListsAndSavesOnceAfterABurst() {
        open("Server")
        tap("Start")
        awaitServer(ServerState.RUNNING)
        tap("Server settings")
        tap("Trainer")
        tap("Start items")
        compose.onNodeWithText("Poke ball").assertIsDisplayed()
        compose.onNodeWithText("Server").performClick() // back to the tab's root
        tap("Server settings")
        tap("Spawns")
        compose.onNodeWithText("Johto Pokémon (#152–251) in the wild, the Pokédex and eggs.").assertIsDisplayed()
        // The save lines are counted before the edits so that only the new ones are compared.
        val saves = WSLog.lines().count { it.endsWith("[settings] saved settings.json") }
        tap("Gen2 enabled")
        // "12" is the field's current max_per_cell value; it is replaced with 20.
        compose.onNodeWithText("12").performTextReplacement("20")
        // The comma-separated text "1, 25, 150" is saved as the integer array [1,25,150].
        compose.onNodeWithText("Blocked ids").performTextReplacement("1, 25, 150")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(saves + 1, WSLog.lines().count { it.endsWith("[settings] saved settings.json") })
        val spawns = settings().getJSONObject("spawns")
        assertTrue(spawns.getBoolean("gen2_enabled"))
        assertEquals(20, spawns.getInt("max_per_cell"))
        assertEquals("[1,25,150]", spawns.getJSONArray("blocked_ids").toString())
        tap("Gen2 enabled") // the switch shows the edit, so a second tap turns it back off
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(settings().getJSONObject("spawns").getBoolean("gen2_enabled"))
    }

    /**
     * Starts the server and opens the Spawns section of the settings editor; each of the two tests
     * below begins here.
     */
    private fun openSpawns() {
        open("Server")
        tap("Start")
        awaitServer(ServerState.RUNNING)
        tap("Server settings")
        tap("Spawns")
    }

    /**
     * The looper is never advanced here, so leaving with Back must write the pending edit before
     * settings.json is read.
     */
    @Test
    fun anEditMadeJustBeforeBackReachesSettingsJson() {
        openSpawns()
        tap("Gen2 enabled")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Spawns").assertIsDisplayed()
        assertTrue(settings().getJSONObject("spawns").getBoolean("gen2_enabled"))
    }

    /**
     * The rate field shows "1.0". Typing 2 leaves "2" in the field, and after the save and a
     * reopen, 1.5 can still be typed and is saved as 1.5.
     */
    @Test
    fun aDecimalSettingSavedAsAWholeNumberStillTakesADecimal() {
        openSpawns()
        compose.onNodeWithText("1.0").performTextReplacement("2")
        compose.onNodeWithText("2").assertExists() // what is typed stays, not "2.0"
        tap("Gen2 enabled")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // saved: the rate 2.0 is written as 2
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Spawns")
        compose.onNodeWithText("2").performTextReplacement("1.5")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1.5, settings().getJSONObject("spawns").getDouble("rate"), 0.0)
    }

    /**
     * The editor opens only in embedded mode with the server running. Before that, Open the editor
     * leaves only the section's "Game Editor" text. Once the server runs, the WebView loads the
     * editor port and that URL answers over HTTP. Online mode shows the warning again and no
     * Reload.
     */
    @Test
    fun theGameEditorOpensOnlyInEmbeddedModeWithTheServerRunning() {
        val scenario = open("Settings")
        compose.onNodeWithText("Start the server first — the editor runs inside it.").performScrollTo()
        tap("Open the editor")
        compose.onAllNodesWithText("Game Editor").assertCountEquals(1) // the section, not the page

        compose.onNodeWithText("Server").performClick()
        tap("Start")
        awaitServer(ServerState.RUNNING)
        compose.onNodeWithText("Settings").performClick()
        tap("Open the editor")
        compose.onNodeWithText("Reload").assertIsDisplayed()
        val editor = "http://127.0.0.1:${Launcher.prefs.value.gameEditorPort}/"
        var loaded: String? = null
        scenario.onActivity { loaded = shadowOf(webView(it.window.decorView)!!).lastLoadedUrl }
        assertEquals(editor, loaded)
        assertTrue(URL(editor).readText().contains("Game editor"))

        Launcher.updatePrefs { it.copy(serverMode = ServerMode.ONLINE) }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("The editor only works", substring = true).performScrollTo()
        tap("Open the editor")
        compose.onAllNodesWithText("Reload").assertCountEquals(0)
    }

    /**
     * Depth-first search that returns the view itself if it is a WebView. Otherwise it returns the
     * first WebView found among a group's children, and null for a leaf that is not one.
     */
    private fun webView(view: android.view.View): WebView? = view as? WebView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun openBattleArenaStartsTheServerAndOpensTheArenaPage() {
        open("Mods")
        tap("Open battle arena")
        val arena = "http://127.0.0.1:${Launcher.prefs.value.serverPlainPort}/arena"
        // single checks that exactly one ACTION_VIEW intent was started. It goes out before the
        // wait for RUNNING on the next lines.
        val view = TestApp.started().single { it.action == Intent.ACTION_VIEW }
        assertEquals(arena, view.dataString)
        awaitServer(ServerState.RUNNING)
        assertTrue(URL(arena).readText().contains("Battle arena"))

        // On a PC, the arena is the PC's; where nothing can open it, the Play tab says so.
        Launcher.updatePrefs { it.copy(serverMode = ServerMode.REMOTE, remoteHost = "pc.local", remotePlainPort = 8080) }
        // From here on, Robolectric only starts activities that some activity resolves, so opening
        // pc.local fails and the Play tab reports it.
        shadowOf(TestApp.app).checkActivities(true)
        tap("Open battle arena")
        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithText("Nothing on this phone can open http://pc.local:8080/arena.").performScrollTo().assertIsDisplayed()
    }
}
