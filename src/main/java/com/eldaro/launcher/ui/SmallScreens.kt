/*
 * Three Compose screens live here: an embedded web editor, a fixed tutorial, and a live log view.
 * The editor and the tutorial collect Launcher.prefs as state. The editor builds a loopback URL
 * from the configured port, and the tutorial shows the auto-launch delay. The tutorial is built
 * from Section and bullet blocks, which come from outside this file, plus the Step and Trouble
 * rows defined below. The log screen polls a revision counter on WSLog and reloads its lines only
 * when that counter moves. No state is shared between the screens.
 */
package com.eldaro.launcher.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.LaunchedEffect
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.WSLog
import kotlinx.coroutines.delay
import java.util.Locale

// ════════════════════════════════════════════════════════════════════ GAME EDITOR
@Composable
fun GameEditorScreen() {
    val prefs by Launcher.prefs.collectAsState()
    // The URL is rebuilt on every recomposition. The factory runs only once, though, so a new port
    // does not reach an open WebView until Reload is tapped, because the onClick lambda picks up
    // the latest url.
    val url = "http://127.0.0.1:" + prefs.gameEditorPort + "/"
    // Kept so the reload button can reach the WebView created by the factory
    var webView by remember { mutableStateOf<WebView?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.End) {
            // Before the factory has run, webView is still null, so a tap at that point does
            // nothing.
            TextButton(onClick = { webView?.loadUrl(url) }) {
                Text("Reload")
            }
        }
        // The factory runs once for the life of this AndroidView. It enables JavaScript and DOM
        // storage, and it sets a plain WebViewClient so that link clicks stay inside this view.
        // Assigning webView from inside the factory is what gives the Reload button its target.
        AndroidView(factory = { ctx ->
            val view = WebView(ctx)
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.webViewClient = WebViewClient()
            view.loadUrl(url)
            webView = view
            view
        }, modifier = Modifier.fillMaxSize())
    }
}

// ════════════════════════════════════════════════════════════════════ TUTORIAL
@Composable
fun TutorialScreen() {
    val prefs by Launcher.prefs.collectAsState()
    Section("Installing it") {
        bullet("Install agent.apk like any other phone app, then open Eldaro once.")
        bullet("Put your game in the box that opens — the game's files, not just an executable. " +
            "Eldaro reads the whole drive rather than duplicating it.")
        bullet("Grant Eldaro Storage access and Shizuku when it asks. Both happen here, " +
            "not from the game, so the game itself gets no permission it wouldn't otherwise have.")
    }
    Section("First run") {
        bullet("One tapped target: pick the game executable. Everything else is read from the tree.")
        bullet("Confirm it once. Icon, mods, skins and plugins are found from the game's own " +
            "data — paths are never typed in by hand.")
    }
    Section("Playing") {
        // Locale.US fixes the decimal separator as a period, and %.1f keeps one decimal place. For
        // example, 2.5 becomes "2.5" and 3.0 becomes "3.0".
        val delay = String.format(Locale.US, "%.1f", prefs.autoLaunchDelay)
        Step(1, "Just open Eldaro", "The server starts, then the game starts on its own after " +
            "$delay seconds. Tap \"Stay in the launcher\" during the countdown if you wanted the menus.")
        Step(2, "Or open the game directly", "The game asks the launcher for its settings as it " +
            "loads, and that starts the server if it isn't running.")
        Step(3, "Mods apply at launch", "The agent reads the mods once, as the game loads, so a " +
            "change takes effect the next time the game starts. Swipe the game away from Recents to restart it.")
        Step(4, "The server can live either place", "\"This phone\" needs nothing else running. " +
            "\"On a PC\" points the game at a server on your computer instead — a LAN or Tailscale address.")
    }
    Section("When it goes wrong") {
        Trouble("Nothing happens when the game starts",
            "Check Storage and Shizuku access on the launcher home screen.")
        Trouble("Shizuku says it isn't running",
            "Shizuku is its own app. Start it once, over Wireless debugging or a PC, then return here.")
        Trouble("Game log says: sqlite3 not installed",
            "You installed the APK without using `adb install`. Those 199 bytes of symlinks only " +
            "survive a real install.")
        Trouble("The server won't come down",
            "Eldaro kills it as soon as the game's socket closes. If it lingers, use Shutdown on the Server tab.")
    }
}

@Composable
internal fun Step(number: Int, title: String, detail: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(24.dp).background(WSColors.accent.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center) {
            Text("$number", color = WSColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun Trouble(symptom: String, fix: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.Help, null, Modifier.size(22.dp), tint = WSColors.warn)
        Column {
            Text(symptom, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(fix, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ════════════════════════════════════════════════════════════════════ LOG
@Composable
fun LogScreen() {
    // remember takes the initial snapshot only once, on first composition. After that, the polling
    // loop below replaces it.
    var lines by remember { mutableStateOf(WSLog.lines()) }
    // Poll the log revision every 500 ms and reload the lines when it changes.
    LaunchedEffect(Unit) {
        // Starting at -1 makes the first pass reload the lines, unless the revision happens to be
        // -1 itself.
        var rev = -1L
        while (true) {
            val r = WSLog.revision.value
            // When the revision has not changed, a tick does nothing beyond one read. Lines
            // refresh at most once every 500 ms, so several log writes made within one interval
            // appear together.
            if (r != rev) { rev = r; lines = WSLog.lines() }
            delay(500)
        }
    }
    Section {
        LogList(lines)
    }
}
