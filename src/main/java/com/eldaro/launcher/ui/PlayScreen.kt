/*
 * Builds the launcher's home page from flows owned by Launcher, GameInstaller, ServerAssets,
 * PythonServer and EldaroProfile, with a blue header and a time-of-day line above stacked
 * sections. Its only local state is a resume counter, the header's hour and line, and the
 * report-dialog flag. Every button either calls into those objects or pushes onto the Nav that
 * Root passes in. Facts about the installed game are re-read on each resume and install phase,
 * while facts about the bundled APK are read once per composition. funnyLines maps hours 5–11,
 * 12–17, 18–21 and the rest to three lines each.
 */
package com.eldaro.launcher.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.eldaro.launcher.EldaroProfile
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.Nav
import com.eldaro.launcher.Route
import com.eldaro.launcher.ServerMode
import com.eldaro.launcher.game.GameInstaller
import com.eldaro.launcher.game.GameInstaller.InstallPhase
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerAssets
import com.eldaro.launcher.server.ServerState
import java.util.Calendar
import kotlin.math.ceil

/** The launcher's home: play, install the game, the server's health, the player, the news. */
@Composable
fun PlayScreen(nav: Nav) {
    val context = LocalContext.current
    // Each collectAsState subscribes while the screen is composed and recomposes it on every
    // emission, so buttons and notes follow the owning object's current value.
    val prefs by Launcher.prefs.collectAsState()
    val countdown by Launcher.countdown.collectAsState()
    val launchError by Launcher.launchError.collectAsState()
    val updateUrl by Launcher.updateUrl.collectAsState()
    val phase by GameInstaller.phase.collectAsState()
    val unpacking by ServerAssets.progress.collectAsState()
    val server by PythonServer.state.collectAsState()
    val serverError by PythonServer.error.collectAsState()

    // What is installed comes from Android: read again on every resume and install phase.
    var resumes by remember { mutableIntStateOf(0) }
    // Only the change of value matters: bumping the counter alters the remember key below, so
    // returning from Android's installer or settings page re-reads what is installed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    val installed = remember(resumes, phase) { GameInstaller.installedInfo(context) }
    // Unkeyed, so the bundled version and APK presence are read once per composition; Root's key
    // on tab and stack size gives a fresh read after each navigation.
    val bundled = remember { GameInstaller.bundledInfo(context) }
    val hasApk = remember { GameInstaller.hasBundledApk(context) }
    // Recomputed when installed differs from its last value; with no installed game or no bundled
    // APK, updateAvailable is never called.
    val update = remember(installed) { installed != null && hasApk && GameInstaller.updateAvailable(context) }

    val hour = remember { mutableIntStateOf(currentHour()) }
    // funnyLines returns three lines for every hour, so random() always has one to pick and the
    // header starts with a line.
    val funny = remember { mutableStateOf<String?>(funnyLines(hour.intValue).random()) }
    // Runs once and is cancelled when the screen leaves composition; the ticker gets both states
    // and a lambda that draws a fresh line for whatever hour they hold.
    LaunchedEffect(Unit) { playScreenTicker(hour, funny) { funnyLines(hour.intValue).random() } }

    var reporting by remember { mutableStateOf(false) }
    // The dialog opens prefilled with the server's last error, or empty text when there is none,
    // and clearing the flag on dismiss closes it.
    if (reporting) ReportProblemDialog(prefill = serverError.orEmpty(), onDismiss = { reporting = false })

    // The background comes before the status-bar inset padding, so the blue, the same as Root's
    // strip above Play, runs under the status bar while the text stays below it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF013082))
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        Text("Eldaro", color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge)
        funny.value?.let { Text(it, color = Color.White.copy(alpha = 0.85f)) }
    }

    // Without permission to install from unknown sources, this opens this package's page in that
    // system setting instead; nothing here retries, so the user taps again after returning.
    val install = {
        if (GameInstaller.canRequestInstalls(context)) GameInstaller.install(context)
        else context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Missing versions are dropped before joining, and an empty result becomes null so the
        // section has no footer; with only a bundled APK the footer is just its "In this launcher"
        // part.
        val versions = listOfNotNull(
            installed?.let { "Installed: ${it.versionName}" },
            bundled?.let { "In this launcher: ${it.versionName}" },
        ).joinToString(" · ").ifEmpty { null }
        Section("Pokémon GO", footer = versions) {
            // An installed game takes precedence over a bundled APK, so the install button appears
            // only when the game is absent and the launcher carries it.
            when {
                installed != null -> {
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { Launcher.launchGame(context) },
                            colors = ButtonDefaults.buttonColors(containerColor = WSColors.accent)) {
                            // Both labels call the same launchGame; only the text follows
                            // updateUrl.
                            Text(if (updateUrl != null) "Update the launcher" else "Play")
                        }
                        OutlinedButton(onClick = { Launcher.launchGame(context, vanilla = true) }) {
                            Text("Play Vanilla")
                        }
                    }
                    if (updateUrl != null) {
                        Note("The server needs a newer launcher: Play opens the update page.", WSColors.warn)
                    }
                    // ceil rounds the remaining time up: 2.3 s left shows 3 s and 0.4 s shows 1 s.
                    countdown?.let { left ->
                        Note("Starting the game in ${ceil(left).toInt()} s…")
                        TextButton(onClick = { Launcher.cancelCountdown() },
                            modifier = Modifier.padding(horizontal = 8.dp)) { Text("Stay in the launcher") }
                    }
                    // update already implies an installed game and a bundled APK; this reuses the
                    // same install path as the first-install button.
                    if (update) {
                        TextButton(onClick = install, modifier = Modifier.padding(horizontal = 8.dp)) {
                            Text("Update the game")
                        }
                    }
                }
                hasApk -> Button(onClick = install, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WSColors.accent)) { Text("Install the game") }
                else -> Note("The game isn't installed, and this launcher doesn't carry it.")
            }
            // Shown beneath whichever branch was chosen, including when the game is installed.
            launchError?.let { Note(it, WSColors.bad) }
            when (val p = phase) {
                is InstallPhase.Copying -> {
                    // toInt truncates, so a fraction of 0.456 reads 45%.
                    Note("Copying the game… ${(p.fraction * 100).toInt()}%")
                    LinearProgressIndicator(progress = { p.fraction },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = WSColors.accent)
                }
                InstallPhase.Waiting -> Note("Waiting for Android's install prompt…")
                InstallPhase.Done -> Note("The game is installed.", WSColors.accent)
                is InstallPhase.Failed -> {
                    Note(p.message, WSColors.bad)
                    // Only a conflicting install offers uninstalling; Dismiss hands the phase back
                    // to GameInstaller.clearPhase.
                    if (p.conflict) Row(Modifier.padding(horizontal = 8.dp)) {
                        TextButton(onClick = { context.startActivity(GameInstaller.uninstallIntent()) },
                            content = uninstallButtonLabel)
                        TextButton(onClick = { GameInstaller.clearPhase() }, content = dismissButtonLabel)
                    }
                }
                null -> {}
            }
        }

        // Present only while ServerAssets reports a step; null hides the whole section.
        unpacking?.let { step ->
            Section {
                Note(step.label)
                LinearProgressIndicator(progress = { step.fraction },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), color = WSColors.accent)
            }
        }

        // A failed server alone is not enough: the card shows only while Launcher still needs the
        // server and finds it down, and the headline depends on whether the mode is ONLINE.
        if (server == ServerState.FAILED && Launcher.serverNeededAndDown()) {
            Surface(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(14.dp),
                color = Color(0xFF7A1F1F)) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    problemHeadline(if (prefs.serverMode == ServerMode.ONLINE) "Lost the connection to Eldaro"
                        else "The server stopped")
                    serverError?.let { Text(it, color = Color.White) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Pushing Log changes the stack size that Root keys on, so this screen's
                        // remembered state, such as the report flag and header line, is rebuilt on
                        // return.
                        OutlinedButton(onClick = { nav.push(Route.Log) }, content = openLogButtonLabel,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White))
                        Button(onClick = { reporting = true }, content = reportProblemButtonLabel,
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF7A1F1F)))
                    }
                }
            }
        }

        // isAvailable is read as a plain value, not collected, and the four profile flows are
        // subscribed only inside this branch.
        if (EldaroProfile.isAvailable) {
            val trainer by EldaroProfile.trainer.collectAsState()
            val rank by EldaroProfile.rank.collectAsState()
            val boardSize by EldaroProfile.boardSize.collectAsState()
            val note by EldaroProfile.note.collectAsState()
            Section("Your standing") {
                // With no trainer yet, the profile's note stands in, or a lookup message; a null
                // rank reads "Not ranked yet", and rank 3 on a board of 50 reads "#3 of 50".
                trainer?.let { name ->
                    ValueRow("Trainer", name)
                    ValueRow("Rank", rank?.let { "#$it of $boardSize" } ?: "Not ranked yet")
                } ?: Note(note ?: "Looking you up…")
            }
        }

        NewsSection()
        InviteSection()

        Section {
            NavRow("How to use it") { nav.push(Route.Tutorial) }
        }
    }
}

/** The hour of the day on this phone's clock, 0 to 23. */
internal fun currentHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

/** A few short lines for each part of the day. */
internal fun funnyLines(hour: Int): List<String> = when (hour) {
    in 5..11 -> listOf("Good morning. The Pidgey are up already.", "Coffee first, then catches.",
        "A morning walk hatches eggs.")
    in 12..17 -> listOf("Good afternoon. A fine hour for a raid.", "Lunch break? Spin a PokéStop.",
        "The tall grass is waiting.")
    in 18..21 -> listOf("Good evening. Lures glow brighter at dusk.", "One more walk before dinner.",
        "The evening spawns are out.")
    else -> listOf("Up late? So are the Gastly.", "Night owls catch Hoothoot.", "The map is quiet. The ghosts are not.")
}
