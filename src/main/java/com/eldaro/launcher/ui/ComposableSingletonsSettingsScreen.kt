/*
 * Holds the settings screen's fixed pieces of composable UI as values built once and reused
 * wherever the screen passes them as content. Most are button or row labels with no state. The
 * lure-warning stepper is the exception: its two buttons change preferences through
 * Launcher.updatePrefs and reuse the minus and plus labels defined here. The path and credit
 * groups build their rows from PathRow, ItemRow and the muted text values declared above them.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldaro.launcher.BuildConfig
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.Paths
import kotlin.math.max
import kotlin.math.min

/** Backing object for Compose lambda caching. */
internal object ComposableSingletonsSettingsScreen {
    internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Allow notifications")
    }

    /**
     * Uses the Unicode minus sign rather than a hyphen, at the same 20.sp size as the plus label,
     * so both stepper buttons match.
     */
    internal val lureMinutesMinusLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u2212",
            fontSize = 20.sp
        )
    }

    internal val lureMinutesPlusLabel: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 20.sp)
    }

    // Stepper for the lure warning lead time, kept within 1..30 minutes.
    internal val lureMinutesStepper: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Lowers the lead time by one, clamped with max so it never drops below 1. For
            // example, at 1 the new value is max(1, 0) = 1, so the preference stays at 1. The
            // click lambda is wrapped in remember so recompositions keep the same instance.
            TextButton(
                onClick = remember {
                    { Launcher.updatePrefs { it.copy(lureWarningMinutes = max(1, it.lureWarningMinutes - 1)) } }
                },
                content = lureMinutesMinusLabel
            )
            // Raises the lead time by one, clamped with min so it never exceeds 30. For example,
            // at 30 the new value is min(30, 31) = 30. The update receives the current preferences
            // and stores a copy with only lureWarningMinutes changed.
            TextButton(
                onClick = remember {
                    { Launcher.updatePrefs { it.copy(lureWarningMinutes = min(30, it.lureWarningMinutes + 1)) } }
                },
                content = lureMinutesPlusLabel
            )
        }
    }

    internal val testNotificationLabel: @Composable RowScope.() -> Unit = {
        Text("Send a test notification")
    }

    internal val saveToDownloadsLabel: @Composable RowScope.() -> Unit = {
        Text("Save to Downloads")
    }

    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    /**
     * Shows the absolutePath of each location in Paths, so the rows always display full paths
     * whatever the working directory.
     */
    internal val pathRows: @Composable ColumnScope.() -> Unit = {
        PathRow("Launcher", Paths.root.absolutePath)
        PathRow(
            "Server",
            Paths.pythonServerDir.absolutePath
        )
        PathRow("Server data", Paths.dataDir.absolutePath)
    }

    /**
     * Uses the onSurfaceVariant colour so this value reads as secondary next to its ItemRow label.
     * The three muted text values that follow are styled the same way.
     */
    internal val translatorCredit: @Composable () -> Unit = {
        Text(
            "Brisco",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val runtimeCredit: @Composable () -> Unit = {
        Text(
            "Kelvar",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val guestLibrariesCredit: @Composable () -> Unit = {
        Text(
            "Android Open Source Project",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val recompilerCredit: @Composable () -> Unit = {
        Text(
            "Dynarmic contributors",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Pairs each credit label with one of the muted text values above, calling it inside ItemRow's
     * trailing lambda.
     */
    internal val creditRows: @Composable ColumnScope.() -> Unit = {
        ItemRow("Brisco's Translator") { translatorCredit() }
        ItemRow("Original runtime code") { runtimeCredit() }
        ItemRow("Android guest system libraries") { guestLibrariesCredit() }
        ItemRow("ARM recompiler") { recompilerCredit() }
    }

    internal val versionText: @Composable () -> Unit = {
        Text(
            BuildConfig.VERSION_NAME,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val reportProblemLabel: @Composable RowScope.() -> Unit = {
        Text("Report a problem")
    }

    internal val sendLogLabel: @Composable RowScope.() -> Unit = {
        Text("Send the log to the developer")
    }

    internal val openLogLabel: @Composable RowScope.() -> Unit = {
        Text("Open the log")
    }

    internal val openLeaderboardLabel: @Composable RowScope.() -> Unit = {
        Text("Open the leaderboard")
    }

    internal val restartToRestoreLabel: @Composable RowScope.() -> Unit = {
        Text("Restart Eldaro to restore")
    }
}
