/*
 * Installs a game APK bundled in the launcher's assets through a PackageInstaller session,
 * compares it with any installed copy, and launches or uninstalls it. The installed and bundled
 * builds are each identified by a JSON marker, read either from inside the installed APK's zip or
 * from the launcher's assets, and differing stamps mean an update is available. install copies the
 * APK on a background thread and publishes Copying, Waiting or Failed into the shared phase flow.
 * ResultReceiver later gets the session's broadcast and moves that same flow to Done or Failed, or
 * back to null.
 */
package com.eldaro.launcher.game

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.eldaro.launcher.BuildConfig
import com.eldaro.launcher.WSLog
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Installs and launches the managed game build (com.eldaro.pokemongo). The APK ships as an
 * asset and is installed through a PackageInstaller session; install progress and results are
 * published through [phase].
 */
object GameInstaller {
    const val PACKAGE = "com.eldaro.pokemongo"
    const val TRANSLATOR_PACKAGE = "com.eldaro.translator64"
    private const val ASSET = "game/pokemongo.apk"
    const val LEGACY_PACKAGE = "com.nianticlabs.pokemongo"
    const val BUILT_IN = BuildConfig.GAME_BUILT_IN

    private const val GAME_ACTIVITY = "com.eldaro.launcher.game.GameActivity"

    /**
     * For an installed build, agent is true only when a marker was found inside its APK;
     * bundledInfo always sets it true.
     */
    data class GameInfo(val versionName: String, val stamp: String?, val agent: Boolean)

    sealed interface InstallPhase {
        data class Copying(val fraction: Float) : InstallPhase
        data object Waiting : InstallPhase
        data object Done : InstallPhase
        /**
         * conflict is set true only for a signing-key clash reported as STATUS_FAILURE_CONFLICT.
         */
        data class Failed(val message: String, val conflict: Boolean = false) : InstallPhase
    }

    /**
     * Null means idle; it is written from the install thread, from ResultReceiver and by
     * clearPhase.
     */
    private val _phase = MutableStateFlow<InstallPhase?>(null)
    val phase: StateFlow<InstallPhase?> = _phase
    fun clearPhase() { _phase.value = null }

    fun isInstalled(context: Context): Boolean = installedInfo(context) != null

    fun installedInfo(context: Context): GameInfo? {
        val pm = context.packageManager
        val info = try {
            pm.getPackageInfo(PACKAGE, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        // A missing sourceDir or an unreadable zip leaves the marker null, which yields a null
        // stamp and agent false.
        val marker = info.applicationInfo?.sourceDir?.let { readMarker(it) }
        return GameInfo(info.versionName ?: "?", marker?.optString("stamp"), marker != null)
    }

    /** The build this launcher ships. Null if its marker can't be read. */
    fun bundledInfo(context: Context): GameInfo? = try {
        val marker = context.assets.open("game/eldaro-game.json")
            .use { JSONObject(it.readBytes().decodeToString()) }
        // The version falls back to "0.35.0" when the key is absent; a missing asset or malformed
        // JSON makes the whole call return null.
        GameInfo(marker.optString("version", "0.35.0"), marker.optString("stamp"), true)
    } catch (_: Exception) {
        null
    }

    fun hasBundledApk(context: Context): Boolean =
        try {
            // openFd fails for assets stored compressed, so the plain stream open is the fallback
            // check.
            context.assets.openFd(ASSET).close()
            true
        } catch (_: Exception) {
            try { context.assets.open(ASSET).close(); true } catch (_: Exception) { false }
        }

    fun updateAvailable(context: Context): Boolean {
        val bundled = bundledInfo(context) ?: return false
        val installed = installedInfo(context) ?: return false
        // Both sides must be present. An installed build without a marker has a null stamp, which
        // never equals the bundled string, so it always counts as updatable.
        return installed.stamp != bundled.stamp
    }

    private fun readMarker(apkPath: String): JSONObject? = try {
        ZipFile(apkPath).use { zip ->
            val entry = zip.getEntry("assets/eldaro-game.json") ?: return null
            JSONObject(zip.getInputStream(entry).readBytes().decodeToString())
        }
    } catch (_: Exception) {
        null
    }

    /** null when launched, otherwise the error to show. */
    fun launch(context: Context): String? {
        val intent = context.packageManager.getLaunchIntentForPackage(PACKAGE)
            ?: return "Pokémon GO isn't installed. Install it from the Play tab."
        // NEW_TASK is required because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            null
        } catch (e: Exception) {
            e.message ?: "Could not start the game."
        }
    }

    /** Android 8+ per-app "install unknown apps" grant for the launcher. */
    fun canRequestInstalls(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * Streams the bundled APK through a PackageInstaller session. Android still shows its own
     * confirmation prompt; ResultReceiver launches it when the session asks for user action.
     */
    fun install(context: Context) {
        val current = _phase.value
        // A second call while copying or waiting is ignored; Done and Failed do not block a new
        // install.
        if (current is InstallPhase.Copying || current is InstallPhase.Waiting) return
        // The application context is kept because both the thread and the PendingIntent outlive
        // the caller.
        val app = context.applicationContext
        _phase.value = InstallPhase.Copying(0f)
        Thread(
            {
                // -1 marks that no session exists yet, so the catch abandons only a session that
                // was actually created.
                var sessionId = -1
                try {
                    val pi = app.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                    )
                    params.setAppPackageName(PACKAGE)
                    sessionId = pi.createSession(params)
                    pi.openSession(sessionId).use { session ->
                        val size = try {
                            // The length is only known for uncompressed assets; otherwise it is
                            // -1, which openWrite takes as an unknown size and which turns off
                            // progress updates.
                            app.assets.openFd(ASSET).use { it.length }
                        } catch (_: Exception) {
                            -1L
                        }
                        // Buffered copy so progress can be reported while writing.
                        app.assets.open(ASSET).use { input ->
                            session.openWrite("base.apk", 0, size).use { output ->
                                val buffer = ByteArray(512 * 1024)
                                var copied = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    copied += read
                                    if (size > 0) {
                                        // Progress is the fraction of bytes written, e.g. 50 MB
                                        // copied of a 200 MB APK gives 0.25.
                                        _phase.value = InstallPhase.Copying(copied.toFloat() / size)
                                    }
                                }
                                // Flushes the written bytes to disk before the session is
                                // committed.
                                session.fsync(output)
                            }
                        }
                        // Using sessionId as the request code gives each session its own
                        // PendingIntent, and UPDATE_CURRENT refreshes one with the same code.
                        val callback = PendingIntent.getBroadcast(
                            app,
                            sessionId,
                            Intent(app, ResultReceiver::class.java)
                                .setAction(ACTION_RESULT),
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                PendingIntent.FLAG_MUTABLE else 0) or
                                PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                        // Waiting is set before commit so the broadcast that follows cannot be
                        // overwritten by it.
                        _phase.value = InstallPhase.Waiting
                        // The result arrives asynchronously as a broadcast to ResultReceiver, not
                        // from this call.
                        session.commit(callback.intentSender)
                    }
                    // Reached only when the copy and commit did not throw; the install outcome
                    // itself is reported later.
                    WSLog("game", "install session committed")
                } catch (e: Exception) {
                    WSLog("game", "install failed: ${e.message}")
                    // A session that was never committed is abandoned, so its partial copy is not left behind.
                    if (sessionId >= 0) runCatching { app.packageManager.packageInstaller.abandonSession(sessionId) }
                    // Any failure, from session creation through commit, ends here with the
                    // exception text or a generic message.
                    _phase.value = InstallPhase.Failed(e.message ?: "Install failed.")
                }
            },
            "eldaro-install",
        ).start()
    }

    private const val ACTION_RESULT = "com.eldaro.launcher.INSTALL_RESULT"

    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            when (
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
            ) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The phase stays Waiting while the system confirmation screen is shown; the
                    // user's answer comes back as a second broadcast.
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(confirm)
                    } catch (e: Exception) {
                        _phase.value = InstallPhase.Failed(
                            "Could not show the install prompt: ${e.message}",
                        )
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    WSLog("game", "Pokémon GO installed")
                    _phase.value = InstallPhase.Done
                }
                // A user cancel returns to idle rather than showing an error.
                PackageInstaller.STATUS_FAILURE_ABORTED -> _phase.value = null
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                    // An ABI rejection gets a readable explanation; other reasons are shown as is.
                    val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    WSLog("game", "install incompatible: $detail")
                    // Matches "ABI" anywhere in the installer's message, ignoring case.
                    val isAbi = detail != null && detail.contains("ABI", ignoreCase = true)
                    val body = when {
                        isAbi -> "This phone cannot run 32-bit apps, and Pokémon GO 0.35 " +
                            "only exists as a 32-bit (armeabi-v7a) build."
                        detail != null -> detail
                        else -> "This phone cannot install this build."
                    }
                    _phase.value = InstallPhase.Failed(
                        body,
                        conflict = false,
                    )
                }
                // This is the only branch that sets conflict to true.
                PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                    WSLog("game", "install conflict: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                    _phase.value = InstallPhase.Failed(
                        "A Eldaro GO signed with a different key is already installed. " +
                            "Uninstall it first (your trainers are on the server, not in the game).",
                        conflict = true,
                    )
                }
                else -> {
                    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    WSLog("game", "install failed ($status): $message")
                    // Without an installer message, the raw status code is shown, e.g. "Install
                    // failed (4)."
                    _phase.value = InstallPhase.Failed(message ?: "Install failed ($status).")
                }
            }
        }
    }

    /** Stock uninstall dialog for the game package. */
    fun uninstallIntent(): Intent =
        Intent(Intent.ACTION_DELETE, Uri.parse("package:$PACKAGE"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
