/*
 * Builds the settings screen as a column of sections, reading launcher preferences from
 * Launcher.prefs and writing each change back through Launcher.updatePrefs with a copy of the
 * current value. Every toggle or slider change therefore comes back as new state and recomposes
 * the screen. The server mode and PythonServer's state decide whether the game editor can open,
 * and the mode also decides what the leaderboard section shows. A refresh counter, bumped on
 * resume and after the notification permission prompt, keys the remembered permission and
 * certificate checks so they are read again. Profile and backup handling live in two private
 * sections with their own state.
 */
package com.eldaro.launcher.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.eldaro.launcher.BuildConfig
import com.eldaro.launcher.CertHelper
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.LogExport
import com.eldaro.launcher.Nav
import com.eldaro.launcher.Notifier
import com.eldaro.launcher.Paths
import com.eldaro.launcher.ProfileBackup
import com.eldaro.launcher.Route
import com.eldaro.launcher.ServerMode
import com.eldaro.launcher.EldaroProfile
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerState
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    // Collected as state, so any updatePrefs call elsewhere recomposes this screen with the new
    // values.
    val prefs by Launcher.prefs.collectAsState()
    val server by PythonServer.state.collectAsState()

    // Bumped on every resume and after the permission prompt, so the
    // permission and certificate checks are read again.
    var refresh by remember { mutableIntStateOf(0) }
    // Resume is when the user comes back from system settings, where a certificate may have been
    // installed or notifications allowed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }

    // The granted flag is ignored; bumping refresh makes Notifier.isAllowed run again, and that is
    // what decides whether the button stays.
    val requestNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refresh++ }

    Section("Launching") {
        ToggleRow(
            "Start the game automatically",
            prefs.autoLaunch,
            onChange = { v -> Launcher.updatePrefs { it.copy(autoLaunch = v) } },
        )
        if (prefs.autoLaunch) {
            // Locale.US keeps the decimal point a dot on any device, so 2.5 shows as "2.5 s" and
            // not "2,5 s".
            ValueRow("Wait", "%.1f s".format(Locale.US, prefs.autoLaunchDelay))
            // The range 0.5 to 10 with 18 steps gives 20 positions, 0.5 s apart. The handler also
            // snaps to the nearest half second, so 3.26 becomes 6.52, then 7, then 3.5.
            Slider(
                value = prefs.autoLaunchDelay.toFloat(),
                onValueChange = { v ->
                    Launcher.updatePrefs { it.copy(autoLaunchDelay = (2 * v).roundToInt() / 2.0) }
                },
                valueRange = 0.5f..10f,
                steps = 18,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // Only the injectMods flag changes here; the description tells the user the redirect is
        // not controlled by this toggle.
        ToggleRow(
            "Load the mods into the game",
            prefs.injectMods,
            onChange = { v -> Launcher.updatePrefs { it.copy(injectMods = v) } },
            description = "Off gives you the plain client. The network redirect stays on either " +
                "way — without it the game cannot find the server.",
        )
    }

    // Keeps its own collected state and refreshes the profile when the server mode changes.
    ProfileSection()

    Section("Notifications") {
        ToggleRow(
            "Enabled",
            prefs.notificationsEnabled,
            onChange = { v -> Launcher.updatePrefs { it.copy(notificationsEnabled = v) } },
        )
        if (prefs.notificationsEnabled) {
            // remember(refresh) caches the check across recompositions and recomputes it only when
            // refresh changes.
            val allowed = remember(refresh) { Notifier.isAllowed() }
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so
            // older devices never see the button, even when notifications are not allowed.
            if (!allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TextButton(
                    onClick = {
                        requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text("Allow notifications") }
            }
            ToggleRow("Server started / stopped", prefs.notifyServerState,
                onChange = { v -> Launcher.updatePrefs { it.copy(notifyServerState = v) } })
            ToggleRow("Eggs ready to hatch", prefs.notifyEggs,
                onChange = { v -> Launcher.updatePrefs { it.copy(notifyEggs = v) } })
            ToggleRow("Lures running out", prefs.notifyLures,
                onChange = { v -> Launcher.updatePrefs { it.copy(notifyLures = v) } })
            if (prefs.notifyLures) {
                // The range 5 to 60 with 10 steps gives 12 positions, 5 minutes apart. roundToInt
                // turns a float such as 24.9999 into 25 before it is stored as whole minutes.
                ItemRow("Warn ${prefs.lureWarningMinutes} min before", badge = {
                    Column {
                        Slider(
                            value = prefs.lureWarningMinutes.toFloat(),
                            onValueChange = { v ->
                                Launcher.updatePrefs { it.copy(lureWarningMinutes = v.roundToInt()) }
                            },
                            valueRange = 5f..60f,
                            steps = 10,
                        )
                    }
                })
            }
            // Posts straight away, without checking the per-event toggles below the main switch.
            TextButton(
                onClick = { Notifier.post("Eldaro", "Notifications are working.") },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("Send a test notification") }
        }
    }

    Section(
        "Server certificate",
        footer = "Without it the game refuses the server's certificate and the login " +
            "fails with nothing in the log. Tap Save, then in Settings search for " +
            "\"CA certificate\" (Security › More security settings › Encryption & " +
            "credentials › Install a certificate › CA certificate) and pick " +
            "eldaro-ca.crt from Downloads. Android warns that the network may be " +
            "monitored — that is this certificate, and it only vouches for the " +
            "Eldaro server.",
    ) {
        // Re-read whenever refresh changes, so returning from the installer updates the status
        // line.
        val trusted = remember(refresh) { CertHelper.isTrusted() }
        ItemRow(
            title = "Installed",
            supporting = if (trusted) "Trusted by this phone" else "Not installed yet",
            subtitleColor = if (trusted) WSColors.accent else WSColors.warn,
        )
        // Until the certificate has been unpacked there is nothing to save or install, so only the
        // note is shown.
        if (!CertHelper.isAvailable()) {
            Note("Start the server once so the certificate is unpacked.", WSColors.warn)
        } else {
            Row(
                Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // exportToDownloads returns the saved path, or null on failure, and the toast
                // reports which of the two happened.
                TextButton(onClick = {
                    val path = CertHelper.exportToDownloads(ctx)
                    val text = if (path != null) "Saved to $path" else "Could not save it"
                    android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_LONG)
                        .show()
                }) { Text("Save to Downloads") }
                TextButton(onClick = {
                    try {
                        // Launched from the composition's context; any exception is swallowed so
                        // the screen stays usable.
                        ctx.startActivity(CertHelper.installIntent())
                    } catch (_: Exception) {
                        // Nothing to do when no screen can handle it; saving still works.
                    }
                }) { Text("Open Settings") }
            }
        }
    }

    BackupSection()

    // No title; the footer alone explains the row.
    Section(
        footer = "Download your country's real PokéStops and gyms.",
    ) {
        NavRow("World Data", onClick = { nav.push(Route.WorldData) })
    }

    // The footer says which condition keeps the editor closed.
    val embedded = prefs.serverMode == ServerMode.EMBEDDED
    // The mode is checked first, so a user on Eldaro Online sees the mode message even while the
    // local server is running.
    val editorFooter = when {
        !embedded ->
            "The editor only works when you play offline. Eldaro Online can't be " +
            "edited from here — set Server to \"This phone\" to use it."
        server != ServerState.RUNNING -> "Start the server first — the editor runs inside it."
        else ->
            "Items, candy, stardust, XP and level, PokéStops and gyms, loot tables, raids " +
            "and accounts. Research and the events calendar unlock at level 5, so that " +
            "is where to set it."
    }
    Section("Game Editor", footer = editorFooter) {
        // The tap repeats the footer's conditions and does nothing unless the mode is embedded and
        // the server is RUNNING.
        NavRow(
            "Open the editor",
            onClick = { if (embedded && server == ServerState.RUNNING) nav.push(Route.GameEditor) },
        )
    }

    Section("Where things are") {
        PathRow("App data", Paths.dataDir.absolutePath)
        PathRow("Logs", Paths.logsDir.absolutePath)
        // Built under dataDir, so it moves with the app data directory.
        PathRow("Your trainers", java.io.File(Paths.dataDir, "server/infohub/accounts2")
            .absolutePath)
    }

    // The dialog is shown while this is true, and its dismiss callback sets it back to false.
    var reporting by remember { mutableStateOf(false) }
    if (reporting) ReportProblemDialog(onDismiss = { reporting = false })

    Section(
        "Help",
        footer = "If something goes wrong, report it right after it happens. Your " +
            "location is rounded to about 10 km first, and passwords are never in " +
            "the log.",
    ) {
        ItemRow(
            title = "Version",
            badge = { Text("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})") },
        )
        TextButton(
            onClick = { reporting = true },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) { Text("Report a problem") }
        // shareIntent returns null when there is no log yet, and a toast is shown instead of
        // starting an activity.
        TextButton(
            onClick = {
                val intent = LogExport.shareIntent(ctx)
                if (intent == null) {
                    android.widget.Toast.makeText(ctx, "There is no log yet.",
                        android.widget.Toast.LENGTH_LONG).show()
                } else {
                    ctx.startActivity(intent)
                }
            },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) { Text("Export the full log") }
        TextButton(
            onClick = { nav.push(Route.Log) },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) { Text("View the log") }
    }
}

/**
 * Shows a label over a small monospace path. The SelectionContainer lets the user select and copy
 * the path text.
 */
@Composable
internal fun PathRow(title: String, path: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        SelectionContainer {
            Text(
                path,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The Eldaro login that places the user on the leaderboard.
 */
@Composable
private fun ProfileSection() {
    // Shows the trainer name and any note from EldaroProfile only in ONLINE mode; in every other
    // mode it shows a single note.
    val prefs by Launcher.prefs.collectAsState()
    val trainer by EldaroProfile.trainer.collectAsState()
    val note by EldaroProfile.note.collectAsState()
    val ctx = LocalContext.current
    val onEldaro = prefs.serverMode == ServerMode.ONLINE

    // Keyed on the mode, so switching servers fetches the profile again.
    LaunchedEffect(prefs.serverMode) { EldaroProfile.refresh() }

    Section(
        "Leaderboard",
        footer = "Your Eldaro login is your place on the board: play on Eldaro and " +
            "your catches, spins and distance count automatically. Games on this phone's " +
            "own server don't count.",
    ) {
        if (onEldaro) {
            // A null trainer, for example before the profile has loaded, is shown as a dash.
            ValueRow("Trainer", trainer ?: "—")
            note?.let { Note(it) }
            // Opens the leaderboard page built from EldaroProfile.siteURL with an ACTION_VIEW
            // intent.
            TextButton(
                onClick = {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("${EldaroProfile.siteURL}/leaderboard.html"))
                    )
                },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("See the leaderboard") }
        } else {
            Note("The leaderboard is only on Eldaro.")
        }
    }
}

/**
 * Keeps a status message for the last export or import and a flag that shows the restart button
 * once a restore has been staged.
 */
@Composable
private fun BackupSection() {
    val ctx = LocalContext.current
    var backupMessage by remember { mutableStateOf<String?>(null) }
    var restorePending by remember { mutableStateOf(false) }

    // The picker returns a null uri when the user cancels, and that leaves the message unchanged.
    // The count is pluralised, so 1 reads "1 trainer" and 3 reads "3 trainers".
    val exportProfile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failure shows the exception's message; when that message is null, no note is drawn.
        backupMessage = try {
            val n = ProfileBackup.export(ctx, uri)
            "Saved a backup of $n trainer${if (n == 1) "" else "s"}."
        } catch (e: Exception) { e.message }
    }
    val importProfile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        backupMessage = try {
            val names = ProfileBackup.stage(ctx, uri)
            // Set only after stage returns without throwing, so a failed import never offers a
            // restart.
            restorePending = true
            "Ready to restore ${names.joinToString(", ")}. Restart Eldaro to finish."
        } catch (e: Exception) { e.message }
    }

    Section(
        "Trainer backup",
        footer = "Your trainers on this phone's server — Pokémon, bag, Pokédex, research " +
            "and friends — in one file. Importing replaces trainers with the same name " +
            "the next time Eldaro starts; the old saves are kept beside them.",
    ) {
        // ProfileBackup.fileName() supplies the suggested name in the save dialog.
        NavRow("Export backup") { exportProfile.launch(ProfileBackup.fileName()) }
        NavRow("Import backup") { importProfile.launch(arrayOf("*/*")) }
        backupMessage?.let { Note(it) }
        // The flag lives in remembered state, so the button disappears if this section leaves the
        // composition before a restart.
        if (restorePending) {
            // The server is stopped before the process is killed, and the user then starts the app
            // again.
            TextButton(onClick = {
                // The staged restore is applied on the next start.
                Launcher.stopServer()
                android.os.Process.killProcess(android.os.Process.myPid())
            }) { Text("Restart now") }
        }
    }
}
