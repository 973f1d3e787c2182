/*
 * Posts local notifications for server state changes and for game events read from the server's
 * JSON data files. init must run before anything else, because it sets the context every later
 * call uses and creates both channels on Android O and later. update stores the prefs and
 * schedules a main-thread runnable that reads lures.json and save.json every 30 seconds. Every
 * post checks the prefs and, on Android 13 and later, the notification permission. The announced
 * set stops a lure or egg key from being notified twice while the process is alive.
 */
package com.eldaro.launcher

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.eldaro.launcher.server.ServerState
import org.json.JSONObject
import java.io.File

/**
 * Local notifications for game events (egg hatches, lure expiry), fired by
 * polling the server's data files.
 */
object Notifier {
    const val CHANNEL_EVENTS = "eldaro.events"
    const val CHANNEL_SERVICE = "eldaro.server"
    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private var prefs = LauncherPrefs()
    /**
     * Keys are only ever added, so once a key is announced it stays suppressed until the process
     * ends.
     */
    private val announced = mutableSetOf<String>()   // already-sent event keys

    fun init(context: Context) {
        app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = app.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_EVENTS, "Eggs, lures and the server", NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_SERVICE, "Server running", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun isAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Apply new prefs and restart the 30 s poll, running it at once when
     * notifications are enabled.
     */
    fun update(prefs: LauncherPrefs) {
        this.prefs = prefs
        // Removing the callback before posting again keeps a single poll loop on the main queue,
        // however often update is called.
        main.removeCallbacks(poller)
        if (prefs.notificationsEnabled) {
            main.post(poller)
        }
    }

    /**
     * Each call gets its own default id, so its notification stands alone. A fixed id string
     * replaces any earlier notification that has the same hash.
     */
    fun post(title: String, body: String, id: String = System.nanoTime().toString()) {
        if (!prefs.notificationsEnabled) return
        WSLog("notify", "$title: $body")
        if (!isAllowed()) return
        val n = NotificationCompat.Builder(app, CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(body)
            .setAutoCancel(true).build()
        try {
            NotificationManagerCompat.from(app).notify(id.hashCode(), n)
        } catch (e: SecurityException) {
            WSLog("notify", "post failed: ${e.message}")
        }
    }

    /**
     * Announce a server state change. Each transition uses its own id; in
     * online mode no running notice is sent and a failure means the connection
     * was lost.
     */
    fun serverStateChanged(state: ServerState, error: String?) {
        if (!prefs.notifyServerState) return
        val online = prefs.serverMode == ServerMode.ONLINE
        when (state) {
            ServerState.RUNNING ->
                if (!online) post(
                    "Server running",
                    "Listening on port ${prefs.serverPort}.",
                    "server.running")
            ServerState.FAILED ->
                post(
                    if (online) "Lost the connection to Eldaro" else "Server stopped with an error",
                    error ?: "See the log for details.",
                    "server.failed")
            else -> Unit
        }
    }

    private fun json(name: String): JSONObject? = try {
        JSONObject(File(Paths.dataDir, name).readText())
    } catch (_: Exception) { null }

    private val poller = object : Runnable {
        override fun run() { poll(); main.postDelayed(this, 30_000) }
    }

    private fun poll() {
        if (prefs.notifyLures) pollLures()
        if (prefs.notifyEggs) pollEggs()
    }

    private fun pollLures() {
        val lures = json("lures.json")?.optJSONObject("lures") ?: return
        val now = System.currentTimeMillis().toDouble()
        val warnMs = prefs.lureWarningMinutes * 60_000.0
        for (key in lures.keys()) {
            val lure = lures.optJSONObject(key) ?: continue
            // optDouble returns NaN for a missing or non-numeric field, and those entries are
            // skipped.
            val expMs = lure.optDouble("expires_ms").takeIf { !it.isNaN() } ?: continue
            val leftMs = expMs - now
            // With a 5-minute warning, a lure 180000 ms from expiry is announced. One that has
            // already expired, or one 10 minutes away, is not.
            if (leftMs <= 0 || leftMs > warnMs) continue
            // The expiry time is part of the key, so a lure that is renewed with a new expiry can
            // be announced again.
            val id = "lure.$key.${expMs.toLong()}"
            if (announced.add(id)) {
                // Rounds to whole minutes with a floor of 1. For example, 90000 ms gives
                // round(1.5) = 2, and 20000 ms rounds to 0, which is raised to 1.
                val mins = maxOf(1, Math.round(leftMs / 60_000).toInt())
                post("Lure running out", "A lure has about $mins minute${if (mins == 1) "" else "s"} left.", id)
            }
        }
    }

    private fun pollEggs() {
        val save = json("save.json") ?: return
        val km = save.optJSONObject("stats")?.optDouble("km_walked", 0.0) ?: 0.0
        val eggs = save.optJSONArray("incubators") ?: return
        for (i in 0 until eggs.length()) {
            val egg = eggs.optJSONObject(i) ?: continue
            val id = egg.optString("id")
            val goal = egg.optDouble("target_km")
            if (id.isEmpty() || goal.isNaN()) continue
            // Because of the short-circuit, add only runs once km is at least the goal (for
            // example 5.2 km against 5.0). An egg that is not ready yet stays eligible for later
            // polls.
            if (km >= goal && announced.add(id)) {
                post("Egg ready to hatch", "One of your eggs has finished its distance.", id)
            }
        }
    }
}
