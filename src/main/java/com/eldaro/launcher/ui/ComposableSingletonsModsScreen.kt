/*
 * Holds the composable lambdas for the mods screen's reset control, which swaps the current mods
 * configuration for the defaults when tapped.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.mods.ModsConfig

/**
 * The click passes Launcher.updateMods a lambda that always yields ModsConfig.defaults;
 * resetToDefaultsLabel is read only when this lambda runs, after both values are initialised.
 */
internal val resetToDefaultsSectionContent: @Composable ColumnScope.() -> Unit = {
    TextButton(onClick = { Launcher.updateMods { ModsConfig.defaults } }, content = resetToDefaultsLabel)
}

internal val resetToDefaultsLabel: @Composable RowScope.() -> Unit = {
    Text("Reset to defaults")
}
