package com.eldaro.launcher

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eldaro.launcher.server.GameSettingsStore
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.ui.GameEditorScreen
import com.eldaro.launcher.ui.GameSettingsScreen
import com.eldaro.launcher.ui.ModsScreen
import com.eldaro.launcher.ui.OSMLinksScreen
import com.eldaro.launcher.ui.PlayScreen
import com.eldaro.launcher.ui.ServerScreen
import com.eldaro.launcher.ui.SettingsScreen
import com.eldaro.launcher.ui.TutorialScreen
import com.eldaro.launcher.ui.WorldDataScreen
import com.eldaro.launcher.ui.LogScreen

/**
 * Tab shell. Each tab has its own back stack; switching tabs preserves state.
 */
@Composable
fun Root() {
    val tab = rememberSaveable { mutableStateOf(Tab.PLAY) }
    // Plain remember, so a recreated activity keeps the selected tab but every stack restarts at
    // its tab's root route.
    val stacks = remember { Tab.values().associateWith { mutableStateListOf(it.root) } }
    val stack = stacks.getValue(tab.value)
    // Keyed on the tab so the Nav always wraps the active tab's list; without the key, pushes and
    // pops would land on whichever tab was first composed.
    val nav = remember(tab.value) { Nav(stack) }
    val context = LocalContext.current

    // Request notification permission (API 33+), only when the user's in-app Notifications toggle
    // is on and notifications aren't allowed yet.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Runs once when Root enters composition, and the permission result is ignored. Launcher.start
    // is called before prefs are read here.
    LaunchedEffect(Unit) {
        Launcher.start(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifier.isAllowed() && Launcher.prefs.value.notificationsEnabled) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Revive the Python server whenever the app returns to the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A lifecycle that has already resumed replays ON_RESUME to a newly added observer, so revive
    // also runs once on first composition.
    LaunchedEffect(lifecycle) {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) PythonServer.revive()
        })
    }

    // Hardware/gesture back walks the active tab's stack first, then exits from its root.
    BackHandler(enabled = stack.size > 1) { nav.pop() }

    // last() relies on every stack keeping its root: back is disabled at size 1 and re-tapping a
    // tab trims it down to one entry.
    val top = stack.last()
    // Play runs edge-to-edge without the Scaffold top bar; every other page keeps the standard
    // themed top bar.
    val playish = top == Route.Play
    // While Play is shown, use light status-bar icons; the previous appearance is restored afterwards.
    val playView = LocalView.current
    // Keyed on playish so leaving or entering Play re-runs the effect, which restores the
    // appearance captured when Play was entered.
    DisposableEffect(playView, playish) {
        val window = (playView.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, playView) }
        // Captured before the override. A null value means there is no window or controller, so
        // nothing is changed or restored.
        val prev = controller?.isAppearanceLightStatusBars
        if (playish) controller?.isAppearanceLightStatusBars = false
        onDispose {
            if (playish && prev != null) controller?.isAppearanceLightStatusBars = prev
        }
    }

    Scaffold(
        topBar = {
            if (!playish) {
                TopAppBar(
                    title = { Text(titleFor(top)) },
                    navigationIcon = {
                        if (stack.size > 1) IconButton(onClick = { nav.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                    ),
                )
            }
        },
        bottomBar = {
            NavigationBar {
                // Switching to any tab except Play cancels the launcher countdown, even when that
                // tab is re-tapped.
                Tab.values().forEach { t ->
                    NavigationBarItem(
                        selected = t == tab.value,
                        onClick = {
                            if (t != Tab.PLAY) Launcher.cancelCountdown()
                            if (t == tab.value) {
                                // Re-tapping the active tab returns to its root.
                                val s = stacks.getValue(t); while (s.size > 1) s.removeAt(s.lastIndex)
                            }
                            tab.value = t
                        },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { p ->
        key(tab.value, stack.size) {
            // The key above discards composed state, including the scroll position, on every tab
            // switch and every push or pop.
            when (top) {
                // Full-screen editor: no page scroll wrapper.
                Route.GameEditor -> Column(Modifier.padding(p).fillMaxSize()) { GameEditorScreen() }
                // Edge-to-edge: the top bleeds under the status bar.
                Route.Play -> PlayPage(p) { PlayScreen(nav) }
                else -> ScrollPage(p) {
                    when (top) {
                        Route.Play -> {} // unreachable (handled in the branch above)
                        Route.Mods -> ModsScreen()
                        Route.Server -> ServerScreen(nav)
                        is Route.ServerSettings -> GameSettingsScreen(nav, top.path)
                        Route.Tutorial -> TutorialScreen()
                        Route.Settings -> SettingsScreen(nav)
                        Route.WorldData -> WorldDataScreen(nav)
                        Route.OSMLinks -> OSMLinksScreen()
                        Route.Log -> LogScreen()
                        Route.GameEditor -> Unit // unreachable (handled in the branch above)
                    }
                }
            }
        }
    }
}

/**
 * Edge-to-edge wrapper for Play: start/end/bottom clear the scaffold insets, the top bleeds under
 * the status bar, and a solid strip fills the status-bar area above the scrolling content.
 */
@Composable
private fun PlayPage(p: PaddingValues, content: @Composable () -> Unit) {
    val dir = LocalLayoutDirection.current
    Box(
        Modifier
            // start/end/bottom only — the top edge intentionally bleeds under the status bar.
            .padding(
                start = p.calculateStartPadding(dir),
                end = p.calculateEndPadding(dir),
                bottom = p.calculateBottomPadding(),
            )
            .fillMaxSize(),
    ) {
        // The content is drawn first so the filler strip stays on top of anything scrolled under
        // the status bar.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) { content() }
        // Status-bar colour filler drawn over the top inset.
        Box(
            Modifier
                .fillMaxWidth()
                .height(p.calculateTopPadding())
                .background(Color(0xFF013082)),
        )
    }
}

/** Standard scrolling page: horizontal breathing room + a little top/bottom inset. */
@Composable
private fun ScrollPage(p: PaddingValues, content: @Composable () -> Unit) {
    // The outer padding is applied before the scroll so the bar insets stay fixed, while the inner
    // padding scrolls with the content.
    Column(
        Modifier
            .padding(p)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) { content() }
}

/**
 * Section titles come from GameSettingsStore, and a nested settings page is titled after the last
 * element of its path.
 */
private fun titleFor(route: Route): String = when (route) {
    Route.Play -> "Eldaro"
    Route.Mods -> "Mods"
    Route.Server -> "Server"
    // A sub-menu titles after its section; the topmost (no path) is the root editor.
    is Route.ServerSettings -> if (route.path.isEmpty()) "Server settings" else GameSettingsStore.label(route.path.last())
    Route.Tutorial -> "How to use it"
    Route.Settings -> "Settings"
    Route.WorldData -> "World Data"
    Route.OSMLinks -> "OpenStreetMap"
    Route.GameEditor -> "Game Editor"
    Route.Log -> "Log"
}
