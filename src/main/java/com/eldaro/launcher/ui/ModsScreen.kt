/*
 * Compose screen for the launcher's mod settings, read from the Launcher.mods and Launcher.prefs
 * flows as state. Each toggle or hour pick goes through Launcher.updateMods with a changed copy,
 * and the screen redraws from the flow once it emits the new value. Name colours take another
 * path: they are read from and written to the server's game settings through GameSettingsStore,
 * and stay disabled while the settings file is missing. ColorPicker shows the choices in a
 * dropdown and renders a sample with preview, which turns a colour key into styled spans using
 * NameColor.options and NameColor.rainbow.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsMma
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.eldaro.launcher.Launcher
import com.eldaro.launcher.Paths
import com.eldaro.launcher.mods.ModsCatalog
import com.eldaro.launcher.mods.NameColor
import com.eldaro.launcher.server.GameSettingsStore

/**
 * Toggles for the catalog's mods, plus name colours and night music hours.
 */
@Composable
fun ModsScreen() {
    val mods by Launcher.mods.collectAsState()
    val prefs by Launcher.prefs.collectAsState()

    Section {
        Note(
            "Changes apply the next time the game starts." +
                if (!prefs.injectMods) " Mods are switched off in Settings, so none of these load." else "",
        )
    }

    for (section in ModsCatalog.sections) {
        Section(section.title) {
            for (mod in section.mods) {
                // Requirements are checked with isEffectivelyOn, while the toggle itself shows
                // isOn. Only requirements that fail this check add the "Needs" line below the
                // blurb.
                val missing = mod.requires.filter { !mods.isEffectivelyOn(it) }
                // The switch shows no change until updateMods stores the new value for mod.key and
                // the mods flow sends it back.
                ToggleRow(
                    title = mod.title,
                    checked = mods.isOn(mod.key),
                    description = buildString {
                        append(mod.blurb)
                        if (missing.isNotEmpty()) {
                            // mapNotNull drops required keys that have no catalog descriptor. If
                            // every missing key is unknown, "Needs " is followed by an empty
                            // string.
                            val names = missing.mapNotNull { ModsCatalog.descriptor(it)?.title }
                            append("\n↳ Needs ").append(names.joinToString(" + "))
                        }
                    },
                    onChange = { on -> Launcher.updateMods { it.with(mod.key, on) } },
                )
            }
        }
    }

    NameColorsSection()

    Section("Night music hours") {
        // Hours are stored as Doubles in the values map and read back with toInt. When the key is
        // absent the picker shows 19. Picking 22 stores 22.0 under the key, replacing any earlier
        // entry, and reads back as 22.
        HourPicker(
            title = "Starts at",
            hour = mods.values[ModsCatalog.NIGHT_START_HOUR]?.toInt() ?: 19,
            onPick = { hour -> Launcher.updateMods { it.copy(values = it.values + (ModsCatalog.NIGHT_START_HOUR to hour.toDouble())) } },
        )
        // The end hour defaults to 6. The two hours are stored separately, and nothing here orders
        // them, so a span such as 19 to 6 that crosses midnight is kept as it is.
        HourPicker(
            title = "Ends at",
            hour = mods.values[ModsCatalog.NIGHT_END_HOUR]?.toInt() ?: 6,
            onPick = { hour -> Launcher.updateMods { it.copy(values = it.values + (ModsCatalog.NIGHT_END_HOUR to hour.toDouble())) } },
        )
    }

    Section {
        WSButton(text = "Open battle arena", icon = Icons.Rounded.SportsMma, onClick = { Launcher.startArena() })
    }

    Section(content = resetToDefaultsSectionContent)
}

@Composable
private fun HourPicker(title: String, hour: Int, onPick: (Int) -> Unit) {
    // Each HourPicker keeps its own open flag, so the two pickers open independently.
    var open by remember { mutableStateOf(false) }
    ItemRow(title = title, onClick = { open = true }) {
        Box(contentAlignment = Alignment.TopStart) {
            Text(hourLabel(hour), color = MaterialTheme.colorScheme.primary)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Offers hours 0 to 23. Choosing one closes the menu and then reports the hour.
                repeat(24) { h ->
                    DropdownMenuItem(text = { Text(hourLabel(h)) }, onClick = { open = false; onPick(h) })
                }
            }
        }
    }
}

/**
 * Pads to two digits, so 7 becomes "07:00".
 */
private fun hourLabel(hour: Int) = "%02d:00".format(hour)

/**
 * Colours for trainer names, PokéStop names and gym names, read from and written to the `names` block of the
 * server's game settings.
 */
@Composable
private fun NameColorsSection() {
    // Starts as true so the pickers are enabled until the effect has checked for the settings
    // file.
    var haveServer by remember { mutableStateOf(true) }
    var trainer by remember { mutableStateOf("") }
    var stop by remember { mutableStateOf("") }
    var gym by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the section enters composition. A missing or
    // non-string value becomes "" (Plain). Lowercasing lets stored values match the lowercase keys
    // in the menu.
    LaunchedEffect(Unit) {
        haveServer = Paths.settingsFile.exists()
        trainer = (GameSettingsStore.readValue("names", "trainer_color") as? String).orEmpty().lowercase()
        stop = (GameSettingsStore.readValue("names", "stop_color") as? String).orEmpty().lowercase()
        gym = (GameSettingsStore.readValue("names", "gym_color") as? String).orEmpty().lowercase()
    }

    Section("Colored names", footer = "You can also color any name you type in the game — your trainer name or a Pokémon's nickname — with tags: [red]Ash, [gold]Ash[/]ketchum, [f80]Ash or [rainbow]Ash. A name with its own tags keeps them.") {
        if (!haveServer) Note("Start the server once, then these can be set.", color = WSColors.warn)
        // Each onPick updates the local value first, so the label and preview change right away.
        // haveServer then takes the Boolean returned by writeValue, so a false result disables all
        // three pickers and shows the note.
        ColorPicker(
            title = "Trainer name",
            sample = "Trainer",
            value = trainer,
            team = false,
            enabled = haveServer,
            onPick = {
                trainer = it
                haveServer = GameSettingsStore.writeValue("names", "trainer_color", it)
            },
        )
        ColorPicker(
            title = "PokéStop names",
            sample = "PokéStop",
            value = stop,
            team = false,
            enabled = haveServer,
            onPick = {
                stop = it
                haveServer = GameSettingsStore.writeValue("names", "stop_color", it)
            },
        )
        ColorPicker(
            title = "Gym names",
            sample = "Gym",
            value = gym,
            team = true,
            enabled = haveServer,
            onPick = {
                gym = it
                haveServer = GameSettingsStore.writeValue("names", "gym_color", it)
            },
        )
    }
}

/**
 * ORing with 0xFF000000 makes the colour fully opaque. For example, 0x3D8BFF becomes 0xFF3D8BFF.
 */
private fun color(argb: Int): Color = Color(0xFF000000L or argb.toLong())

/** The sample name styled the way the given colour key shows it. */
private fun preview(text: String, key: String): AnnotatedString = buildAnnotatedString {
    when (key) {
        // The team colour depends on the gym, so show blue, red and yellow.
        "team" -> {
            // The team preview ignores text and always shows "Gym" three times.
            withStyle(SpanStyle(color = color(0x3D8BFF))) { append("Gym") }
            append(" ")
            withStyle(SpanStyle(color = color(0xFF3D3D))) { append("Gym") }
            append(" ")
            withStyle(SpanStyle(color = color(0xFFD000))) { append("Gym") }
        }
        "rainbow" -> {
            // Spaces do not advance the colour cycle.
            var n = 0
            text.forEach { ch ->
                if (ch == ' ') append(' ') else {
                    // n advances only on characters that are not spaces, and the modulo wraps it
                    // around the palette. In "Poké Stop", the 'S' gets index 4 because the space
                    // is skipped.
                    withStyle(SpanStyle(color = color(NameColor.rainbow[n++ % NameColor.rainbow.size]))) { append(ch) }
                }
            }
        }
        else -> {
            // A key with no matching option, including "" for Plain, shows the text unstyled.
            val hex = NameColor.options.firstOrNull { it.first == key }?.third
            if (hex == null) append(text) else withStyle(SpanStyle(color = color(hex))) { append(text) }
        }
    }
}

@Composable
private fun ColorPicker(
    title: String,
    sample: String,
    value: String,
    team: Boolean,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // A value that is neither a special key nor a known option is shown as the raw key.
    val current = when (value) {
        "" -> "Plain"
        "team" -> "Team color"
        "rainbow" -> "Rainbow"
        else -> NameColor.options.firstOrNull { it.first == value }?.second ?: value
    }
    // When disabled, null is passed instead of the opener, so the menu cannot be opened from this
    // row.
    ItemRow(title = title, onClick = if (enabled) ({ open = true }) else null) {
        Box(contentAlignment = Alignment.TopStart) {
            Text(current, color = MaterialTheme.colorScheme.primary)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The order is Plain, then Team color (only when team is true, which here means
                // the gym row), then Rainbow, then the catalog options. Only the options carry a
                // hex value, so only they get a swatch.
                buildList {
                    add(Triple("", "Plain", null))
                    if (team) add(Triple("team", "Team color", null))
                    add(Triple("rainbow", "Rainbow", null))
                    addAll(NameColor.options.map { Triple(it.first, it.second, it.third) })
                }.forEach { (key, label, hex) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { open = false; onPick(key) },
                        leadingIcon = hex?.let {
                            {
                                Box(
                                    modifier = Modifier
                                        .size(16.dp)
                                        .background(color(it), CircleShape)
                                        .border(1.dp, Color.Black.copy(alpha = 0.15f), CircleShape),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
    // The preview is drawn below the row from the current value, so it changes as soon as onPick
    // updates the caller's state.
    Text(
        text = preview(sample, value),
        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall,
    )
}
