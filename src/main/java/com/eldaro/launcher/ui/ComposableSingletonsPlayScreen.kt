/*
 * Holds fixed composable lambdas as top-level values, so each is built once and the same instance
 * is reused wherever it is passed. Four are RowScope-receiver text labels that fit a button's
 * content slot; problemHeadline instead renders a caller-supplied string.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

internal val openLogButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Open the log")
}

internal val reportProblemButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Report this problem")
}

/**
 * Starts from the theme's headlineMedium style, then overrides it with a fixed white colour, bold
 * sans-serif and centred alignment.
 */
internal val problemHeadline: @Composable (String) -> Unit = { scenario ->
    Text(
        scenario,
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium
    )
}

internal val uninstallButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Uninstall it")
}

internal val dismissButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Dismiss")
}
