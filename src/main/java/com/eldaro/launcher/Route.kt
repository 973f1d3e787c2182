package com.eldaro.launcher

/**
 * Pantallas navegables. Las raíces de las pestañas están en [Tab].
 */
sealed interface Route {
    data object Play : Route
    data object Mods : Route

    data object Server : Route

    data object OSMLinks : Route
    data object Settings : Route

    /**
     * Unlike the objects, equality here depends on the path list contents.
     */
    data class ServerSettings(val path: List<String>) : Route
    data object GameEditor : Route
    data object Log : Route
    data object WorldData : Route
    data object Tutorial : Route
}
