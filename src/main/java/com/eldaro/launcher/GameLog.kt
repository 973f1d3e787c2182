package com.eldaro.launcher

import android.content.Context

/** The game process's log: its lines go to the same launcher.log as the launcher's. */
object GameLog {
    fun start(context: Context) {
        Paths.init(context)
        WSLog.open(Paths.logsDir)
        WSLog("game", "game process started")
    }
}
