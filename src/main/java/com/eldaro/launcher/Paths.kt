package com.eldaro.launcher

import android.content.Context
import java.io.File

/** All on-device paths live under files/Eldaro in the app's internal storage. */
object Paths {
    lateinit var root: File
        private set

    fun init(context: Context) {
        root = File(context.filesDir, "Eldaro").apply { mkdirs() }
    }

    val prefsFile: File get() = File(root, "launcher.json")
    val modsFile: File get() = File(root, "mods.json")
    val logsDir: File get() = File(root, "logs")

    val pythonServerDir: File get() = File(root, "PythonServer")
    val serverDataDir: File get() = File(root, "Server")
    val dataDir: File get() = File(serverDataDir, "data")
    val settingsFile: File get() = File(dataDir, "settings.json")
    val worldDir: File get() = File(dataDir, "world")

    /** Subfolder of PythonServer that holds the bundled world. */
    val bundledWorldDir: File get() = File(pythonServerDir, "world")
    val caCertificate: File get() = File(pythonServerDir, "certs/ca.crt")
}
