package com.eldaro.launcher

import android.app.Application
import android.content.res.Resources

/**
 * [Application] custom: en el proceso del juego arranca [GameLog]; si no,
 * inicializa [Launcher].
 */
class EldaroApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // With isGameProcess() always false, this always takes the Launcher.init branch.
        if (isGameProcess()) GameLog.start(this) else Launcher.init(this)
    }

    companion object {
        /**
         * Recursos que usa el proceso del juego; si es null,
         * `getResources()` devuelve los de la app.
         */
        @JvmStatic
        @Volatile var gameResources: Resources? = null
    }

    /**
     * Checked on every call, so setting gameResources switches resources immediately.
     */
    override fun getResources(): Resources =
        gameResources ?: super.getResources()

    private fun isGameProcess(): Boolean = false
}
