/*
 * Defines the four launcher tabs, each pairing a display label and a Material icon with the Route
 * that tab opens at.
 */
package com.eldaro.launcher

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/** Pestañas, cada una con su ruta raíz. */
enum class Tab(val label: String, val icon: ImageVector, val root: Route) {
    /**
     * The order of these entries fixes the ordinal values and the order of Tab.entries.
     */
    PLAY("Play", Icons.Filled.PlayCircle, Route.Play),
    MODS("Mods", Icons.Filled.Tune, Route.Mods),
    SERVER("Server", Icons.Filled.Dns, Route.Server),
    SETTINGS("Settings", Icons.Filled.Settings, Route.Settings);
}
