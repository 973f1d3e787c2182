/*
 * Lets the user choose where stops and gyms come from and manages those world packs. One route
 * loads a catalog. Another downloads or imports an OpenStreetMap extract. Packs can also be
 * removed. Both screens read their state from the `WorldPacks` flows, which are collected as
 * Compose state. Every button only calls `WorldPacks` or `OSMImport`, and the rows redraw when
 * those flows emit new phases or installed sets. Removal always goes through a confirmation
 * dialog. It is driven by a nullable state value that the row buttons set and the dialog clears.
 */
package com.eldaro.launcher.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldaro.launcher.Launcher
import com.eldaro.launcher.LauncherPrefs
import com.eldaro.launcher.Nav
import com.eldaro.launcher.Route
import com.eldaro.launcher.world.InstalledPack
import com.eldaro.launcher.world.OSMImport
import com.eldaro.launcher.world.PackPhase
import com.eldaro.launcher.world.PackStatus
import com.eldaro.launcher.world.WorldPack
import com.eldaro.launcher.world.WorldPacks
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WorldDataScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each `collectAsState` subscribes for as long as the screen is composed, so any change in
    // `WorldPacks` or the prefs recomposes the sections below.
    val prefs by Launcher.prefs.collectAsState()
    val catalog by WorldPacks.catalog.collectAsState()
    val catalogError by WorldPacks.catalogError.collectAsState()
    val loading by WorldPacks.loading.collectAsState()
    val installed by WorldPacks.installed.collectAsState()
    val phases by WorldPacks.phases.collectAsState()
    val imports by WorldPacks.imports.collectAsState()
    // The pack waiting for removal confirmation. When it is not null, the dialog at the end of
    // this function is shown.
    var selected by remember { mutableStateOf<InstalledPack?>(null) }

    // `OpenDocument` hands back null when the picker is cancelled, so nothing is imported in that
    // case.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { OSMImport.importFromUri(context, it) } }

    // Runs once when the screen enters composition. It rescans the installed packs and then loads
    // whatever the field holds. Unlike the button, this runs even when the field is blank.
    LaunchedEffect(Unit) {
        WorldPacks.rescan()
        load(context, scope, prefs)
    }

    Section(
        "Catalog",
        "The address of the catalog.json published with the world packs (tools/build_world_packs.py). An .osm.pbf link works here too: it is downloaded and converted on the phone.",
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            // The field has no local state. Every keystroke is written to the prefs, and the new
            // prefs value flows back in as the field's text.
            OutlinedTextField(
                value = prefs.worldCatalogURL,
                onValueChange = { value -> Launcher.updatePrefs { it.copy(worldCatalogURL = value) } },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Catalog URL") },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { load(context, scope, prefs) }),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while the field is blank or a load is in flight. The keyboard Go action
            // calls `load` without either check.
            OutlinedButton(
                onClick = { load(context, scope, prefs) },
                enabled = prefs.worldCatalogURL.isNotBlank() && !loading,
            ) { Text(if (loading) "Loading…" else "Load countries") }
        }
        // The last catalog error is shown under the field until `WorldPacks` clears it.
        catalogError?.let { Note(it, color = WSColors.bad) }
    }

    if (imports.isNotEmpty()) {
        Section("Importing", null) {
            // Imports are keyed by pack id, and sorting by that key keeps rows in a stable order.
            // The trailing button depends on the phase: a failed import can only be dismissed, and
            // any other import can be cancelled.
            imports.entries.sortedBy { it.key }.forEach { (id, name) ->
                ItemRow(
                    title = name,
                    trailing = {
                        val failed = phases[id] is PackPhase.Failed
                        if (failed) TextButton(
                            onClick = { WorldPacks.clearImport(id) },
                        ) { Text("Dismiss") }
                        else TextButton(onClick = { WorldPacks.cancel(id) }) { Text("Cancel") }
                    },
                )
                // Shows the progress bar or failure message for this import's id.
                PhaseLine(phases[id])
            }
        }
    }

    // The suggested pack gets its own section and is filtered out of the full list below, so it
    // never appears twice.
    val suggested = WorldPacks.suggested
    if (suggested != null) {
        Section("Your country", null) {
            // `PackRow` passes back the installed entry when Delete is tapped. Storing it opens
            // the removal dialog.
            PackRow(suggested, phases[suggested.id], installed) { selected = it }
        }
    }

    if (catalog.isNotEmpty()) {
        Section(
            "All countries",
            "A new country is live on the next map refresh — no restart. Keep several if you travel; overlapping stops are only shown once.",
        ) {
            catalog.filter { it.id != suggested?.id }.forEach { pack ->
                PackRow(pack, phases[pack.id], installed) { selected = it }
            }
        }
    }

    // `WorldPacks.orphans` is read again only when the installed map or the catalog changes.
    // Between changes the remembered list is reused.
    val orphans = remember(installed, catalog) { WorldPacks.orphans }
    if (orphans.isNotEmpty()) {
        // With no catalog loaded, every installed pack counts as an orphan, so the heading drops
        // the "not in the catalog" wording.
        Section(if (catalog.isEmpty()) "Installed" else "Installed, not in the catalog", null) {
            orphans.forEach { pack -> InstalledRow(pack) { selected = pack } }
        }
    }

    val bundled = remember(installed) { WorldPacks.bundledPacks }
    if (bundled.isNotEmpty()) {
        Section(
            "Built into this app",
            "Shipped inside the launcher. It is used alongside anything you download, and can only be removed by building the app without --with-world.",
        ) {
            // Passing null for `onRemove` hides the Delete button, so bundled packs cannot be
            // removed from here.
            bundled.forEach { pack -> InstalledRow(pack, onRemove = null) }
        }
    }

    Section(
        "OpenStreetMap",
        "Pick a country or US state and the phone downloads its OpenStreetMap extract and turns it into stops and gyms. Or import an .osm.pbf you already saved.",
    ) {
        NavRow("Add from OpenStreetMap") { nav.push(Route.OSMLinks) }
        NavRow("Import an .osm.pbf file…") {
            // Any MIME type is accepted. The picked Uri reaches `importFromUri` through the
            // launcher callback above.
            filePicker.launch(arrayOf("*/*"))
        }
    }

    // Delete removes the pack by id and closes the dialog. Keep and outside taps only close it.
    selected?.let { pack ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("Remove ${pack.name}?") },
            text = { Text("Deletes its stops and gyms from this phone. You can download it again later.") },
            confirmButton = {
                TextButton(onClick = {
                    WorldPacks.remove(pack.id)
                    selected = null
                }) { Text("Delete", color = WSColors.bad) }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("Keep") }
            },
        )
    }
}

/** If the field holds an OpenStreetMap extract URL it is imported directly and the
 * field is cleared; anything else is fetched as the catalog. */
private fun load(
    context: Context,
    scope: CoroutineScope,
    prefs: LauncherPrefs,
) {
    // Reads the field from the prefs snapshot passed in by the caller, which is not necessarily
    // the latest stored value.
    val address = prefs.worldCatalogURL
    if (OSMImport.isOSMExtract(address)) {
        // The address is trimmed before parsing. A malformed URL becomes null, and the untrimmed
        // address then falls through to the catalog fetch below.
        val url = try { java.net.URL(address.trim()) } catch (_: Exception) { null }
        if (url != null) {
            val (name, geofabrik) = OSMImport.nameAndRegion(url)
            // `nameAndRegion` derives the display name and region from the URL. The region is
            // passed as the fourth argument to `importFromUrl`.
            OSMImport.importFromUrl(context, url, name, geofabrik)
            // The field is cleared once the import starts, and the early return keeps the same
            // address from also being fetched as a catalog.
            Launcher.updatePrefs { it.copy(worldCatalogURL = "") }
            return
        }
    }
    // `scope` comes from `rememberCoroutineScope`, so this load is cancelled if the screen leaves
    // composition before it finishes.
    scope.launch { WorldPacks.loadCatalog(address) }
}

/**
 * Formats a byte count as a short, locale-aware size string using Android's `Formatter`. Both row
 * types use it.
 */
internal fun size(context: Context, bytes: Long) =
    Formatter.formatShortFileSize(context, bytes)

@Composable
private fun PackRow(
    pack: WorldPack,
    phase: PackPhase?,
    installed: Map<String, InstalledPack>,
    onRemove: (InstalledPack) -> Unit,
) {
    val context = LocalContext.current
    // `"%,d"` groups digits using the default locale, so 12345 stops show as "12,345" in an
    // English locale.
    ItemRow(
        title = pack.name,
        supporting = "${"%,d".format(pack.forts)} stops & gyms · ${size(context, pack.bytes)}",
        trailing = {
            when {
                // A live phase takes priority over install status. Downloading shows Cancel and
                // Verifying shows a spinner. Any other phase, such as Converting or Failed, falls
                // back to the status button.
                phase is PackPhase.Downloading ->
                    TextButton(onClick = { WorldPacks.cancel(pack.id) }) { Text("Cancel") }
                phase == PackPhase.Verifying ->
                    CircularProgressIndicator(Modifier.padding(4.dp), strokeWidth = 2.dp)
                else -> when (WorldPacks.status(pack)) {
                    PackStatus.NOT_INSTALLED ->
                        OutlinedButton(onClick = { WorldPacks.download(pack) }) { Text("Download") }
                    PackStatus.UPDATE_AVAILABLE ->
                        Button(
                            onClick = { WorldPacks.download(pack) },
                            colors = ButtonDefaults.buttonColors(containerColor = WSColors.accent),
                        ) { Text("Update") }
                    // Delete looks up the installed entry by pack id. If there is no entry,
                    // tapping does nothing.
                    PackStatus.UP_TO_DATE -> TextButton(
                        onClick = { installed[pack.id]?.let(onRemove) },
                    ) { Text("Delete") }
                }
            }
        },
    )
    // Progress or failure is drawn as a separate line under the row.
    PhaseLine(phase)
}

@Composable
private fun InstalledRow(pack: InstalledPack, onRemove: (() -> Unit)?) {
    val context = LocalContext.current
    ItemRow(
        title = pack.name,
        supporting = size(context, pack.bytes),
        trailing = {
            if (onRemove != null) TextButton(onClick = onRemove) { Text("Delete") }
        },
    )
}

/** The live status under a row: a progress bar while busy, the reason once failed. */
@Composable
fun PhaseLine(phase: PackPhase?) {
    // Download progress is shown as a whole percent. `toInt` truncates, so a fraction of 0.427
    // displays as 42%.
    when (phase) {
        is PackPhase.Downloading -> Column(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            Text(
                "Downloading… ${(phase.fraction * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall,
            )
            LinearProgressIndicator(
                progress = { phase.fraction },
                modifier = Modifier.fillMaxWidth(),
                color = WSColors.accent,
            )
        }
        is PackPhase.Converting -> Column(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // During conversion the label text comes from the phase itself rather than a fixed
            // string.
            Text(phase.text, style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(
                progress = { phase.fraction },
                modifier = Modifier.fillMaxWidth(),
                color = WSColors.accent,
            )
        }
        PackPhase.Verifying -> Note("Checking…")
        is PackPhase.Failed -> Note(phase.message, color = WSColors.bad)
        // With no phase, nothing is drawn under the row.
        null -> {}
    }
}

@Composable
fun OSMLinksScreen() {
    val context = LocalContext.current
    val phases by WorldPacks.phases.collectAsState()
    val installed by WorldPacks.installed.collectAsState()
    var query by remember { mutableStateOf("") }
    /** Geofabrik extracts are not small: check the size before committing. */
    var addSize by remember { mutableStateOf<String?>(null) }
    // Holds name, Geofabrik path and URL for the region awaiting confirmation. Setting it opens
    // the add dialog and starts the size lookup.
    var confirmAdd by remember { mutableStateOf<Triple<String, String, URL>?>(null) }
    // Holds the pack id and display name for the removal dialog.
    var confirmRemove by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Restarts whenever `confirmAdd` changes. Cancelling the previous run means a slow size lookup
    // for an earlier region cannot overwrite `addSize` after the user has moved on.
    LaunchedEffect(confirmAdd) {
        // The size is reset first so the dialog shows "…" until the new lookup for this URL
        // returns.
        addSize = null
        val (_, _, url) = confirmAdd ?: return@LaunchedEffect
        // Runs `downloadSizeText` on the IO dispatcher so any network work stays off the main
        // thread.
        addSize = withContext(Dispatchers.IO) { downloadSizeText(url, context) }
    }

    Section {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            singleLine = true,
        )
    }

    // Builds the two sections in the same way: countries first, then US states.
    for (section in listOf("Countries" to OSMRegions.countries, "United States" to OSMRegions.usStates)) {
        val (title, all) = section
        // A blank query shows every region. Otherwise the trimmed query must appear in the region
        // name, ignoring case.
        val regions = if (query.isBlank()) all else all.filter {
            it.first.contains(query.trim(), ignoreCase = true)
        }
        // A section with no matches is skipped entirely, heading and all.
        if (regions.isEmpty()) continue
        val note = if (title == "United States") "Tap a place to add its stops and gyms. The phone downloads the whole OpenStreetMap extract first — tens of MB for a small state, over 1 GB for the biggest countries — so use Wi-Fi and keep the app open until it finishes." else null
        Section(title, note) {
            for ((name, path) in regions) {
                val url = URL("https://download.geofabrik.de/$path-latest.osm.pbf")
                // The pack id comes from the path, and this same key is used to look up phases and
                // installed packs.
                val id = OSMImport.packID(path)
                val phase = phases[id]
                val isInstalled = installed.containsKey(id)
                // Downloading, converting and verifying all count as busy. Failed and null do not.
                val busy = phase is PackPhase.Downloading || phase is PackPhase.Converting ||
                    phase == PackPhase.Verifying
                // Each row keeps its own open flag for the overflow menu.
                var menuOpen by remember { mutableStateOf(false) }
                // The path is shown only while there is no phase, because `PhaseLine` below then
                // carries the status. Tapping the row opens the add dialog only when the region is
                // idle and not yet installed.
                ItemRow(
                    title = name,
                    supporting = if (phase == null) "$path-latest.osm.pbf" else null,
                    onClick = if (!busy && !isInstalled) { { confirmAdd = Triple(name, path, url) } } else null,
                    trailing = {
                        when {
                            busy -> TextButton(onClick = { WorldPacks.cancel(id) }) { Text("Cancel") }
                            isInstalled -> Text("Added", color = WSColors.accent, fontSize = 14.sp)
                            else -> IconButton(onClick = { confirmAdd = Triple(name, path, url) }) {
                                Icon(
                                    Icons.Filled.Download, "Add $name", tint = WSColors.accent,
                                )
                            }
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Filled.MoreVert, "More")
                            }
                            DropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Replace and Remove appear only for an installed region that is
                                // not busy. Replace reuses the add confirmation.
                                if (isInstalled && !busy) {
                                    DropdownMenuItem(
                                        text = { Text("Replace…") },
                                        onClick = {
                                            menuOpen = false
                                            confirmAdd = Triple(name, path, url)
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Remove", color = WSColors.bad) },
                                        onClick = {
                                            menuOpen = false
                                            confirmRemove = id to name
                                        },
                                    )
                                }
                                // Hands the extract URL to whatever app handles `ACTION_VIEW` for
                                // it.
                                DropdownMenuItem(
                                    text = { Text("Download in browser") },
                                    onClick = {
                                        menuOpen = false
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                                    },
                                )
                                // Puts the extract URL on the clipboard as plain text labelled
                                // "OSM extract".
                                DropdownMenuItem(
                                    text = { Text("Copy link") },
                                    onClick = {
                                        menuOpen = false
                                        (context.getSystemService(Context.CLIPBOARD_SERVICE)
                                                as ClipboardManager)
                                            .setPrimaryClip(ClipData.newPlainText("OSM extract", url.toString()))
                                    },
                                )
                            }
                        }
                    },
                )
                PhaseLine(phase)
            }
        }
    }

    // The size in the text fills in when the lookup finishes. Add passes the Geofabrik path as the
    // region argument to `importFromUrl` and then closes the dialog.
    confirmAdd?.let { (name, path, url) ->
        AlertDialog(
            onDismissRequest = { confirmAdd = null },
            title = { Text("Add $name?") },
            text = {
                Text(
                    "Downloads ${addSize ?: "…"} from OpenStreetMap, then turns it into stops and gyms on this phone. Use Wi-Fi, and keep the app open until it finishes.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    OSMImport.importFromUrl(context, url, name, path)
                    confirmAdd = null
                }) { Text("Add") }
            },
            dismissButton = {
                TextButton(onClick = { confirmAdd = null }) { Text("Cancel") }
            },
        )
    }

    // Remove deletes the pack by the id derived from the path. Cancel and outside taps only close
    // the dialog.
    confirmRemove?.let { (id, name) ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text("Remove $name?") },
            text = {
                Text("Deletes its stops and gyms from this phone. You can download it again later.")
            },
            confirmButton = {
                TextButton(onClick = {
                    WorldPacks.remove(id)
                    confirmRemove = null
                }) { Text("Remove", color = WSColors.bad) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = null }) { Text("Cancel") }
            },
        )
    }
}
