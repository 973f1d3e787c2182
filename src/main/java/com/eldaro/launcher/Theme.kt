/*
 * Supplies the Material 3 colour scheme: the system setting picks dark or light, and only primary
 * and onPrimary are overridden, so every other colour keeps the library default.
 */
package com.eldaro.launcher

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.eldaro.launcher.ui.WSColors

/** Material 3, dark or light as the system says, with the accent as primary. */
@Composable
fun EldaroLauncherTheme(content: @Composable () -> Unit) {
    // One content colour serves both schemes, so text on accent buttons matches either way.
    val onAccent = Color(0xFF00241A)
    val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = WSColors.accent, onPrimary = onAccent)
        else lightColorScheme(primary = WSColors.accent, onPrimary = onAccent)
    MaterialTheme(colorScheme = colors, content = content)
}
