/*
 * Runs as a foreground service that keeps the server going while the app is in the background.
 * Each start command either handles the Stop action from its own notification, or goes foreground,
 * takes a partial wake lock once and calls PythonServer.revive; onDestroy releases that lock.
 * Other code drives it through the companion's start and stop.
 */
package com.eldaro.launcher.server

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.MainActivity
import com.eldaro.launcher.Notifier
import com.eldaro.launcher.R
import com.eldaro.launcher.ServerMode
import com.eldaro.launcher.WSLog

/**
 * Keeps the Eldaro server alive while the app is in the background, with
 * a notification that states what is running and offers a way to stop it.
 * Holds a partial wake lock while it runs.
 */
class ServerService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The Stop button's PendingIntent, built in buildNotification, delivers this action back
        // to this method.
        if (intent?.action == ACTION_STOP) {
            // Stop the server and leave the service down.
            Launcher.stopServer()
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after this stopSelf.
            return START_NOT_STICKY
        }

        val notification = buildNotification()
        // A failure to go foreground is only logged, so the wake lock and revive below still run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else
                startForeground(ID, notification)
        } catch (e: Exception) {
            WSLog("server", "could not go foreground: ${e.message}")
        }

        // Repeated start commands reach this point too; the null check keeps them to a single
        // lock.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eldaro:server").apply {
                // Not reference counted, so the one release in onDestroy frees the lock outright.
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L)  // six hours, then it expires on its own
            }
        }
        PythonServer.revive()
        // START_STICKY lets the system restart the service after its process is killed,
        // redelivering with a null intent, which takes this non-stop path.
        return START_STICKY
    }

    override fun onDestroy() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep this PendingIntent and the stop one distinct.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ServerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The mode and port are read once here, so the text reflects the prefs at this start
        // command.
        val prefs = Launcher.prefs.value
        val cloudMode = prefs.serverMode == ServerMode.ONLINE
        return NotificationCompat.Builder(this, Notifier.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (cloudMode) "Eldaro" else "Eldaro server")
            .setContentText(
                if (cloudMode) "Encrypted connection to Eldaro"
                else "Running on this phone, port ${prefs.serverPort}"
            )
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(0, "Stop", stop)
            .build()
    }

    companion object {
        private const val ID = 7001
        private const val ACTION_STOP = "com.eldaro.launcher.STOP_SERVER"

        /**
         * Errors are logged and swallowed, for example when the system refuses a foreground start.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, ServerService::class.java))
            } catch (e: Exception) {
                WSLog("server", "keep-alive service not started: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ServerService::class.java))
        }
    }
}
