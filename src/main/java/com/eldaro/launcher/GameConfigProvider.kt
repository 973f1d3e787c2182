package com.eldaro.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.eldaro.launcher.server.PythonServer

/**
 * Where the game asks the launcher for its settings as it loads: call() starts the server when it
 * is needed and down, waits for it, and answers [Launcher.gameConfig] as JSON under "config".
 * Android runs call() on a binder thread, so the wait never blocks the launcher's main thread.
 */
class GameConfigProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        if (Launcher.serverNeededAndDown()) {
            WSLog("config", "the game asked for its settings -- starting the server")
            Launcher.startServer()
            PythonServer.awaitRunning(30_000)
        }
        val config = Launcher.gameConfig()
        WSLog("config", "settings sent to the game (server ${config.optString("server")}, " +
            "mods ${if (Launcher.vanillaRun) "off (Vanilla)" else if (config.optBoolean("inject")) "on" else "off"})")
        return Bundle().apply { putString("config", config.toString()) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
