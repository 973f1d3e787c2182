/*
 * Builds a settings editor over GameSettingsStore. With an empty path it reloads the store and
 * lists each section, and each section pushes Route.ServerSettings with a one-element path. With a
 * non-empty path it lists that node's keys and hands each one to SettingRow with the path extended
 * by the key. SettingRow picks an editor from the runtime type of the stored value, and every edit
 * is written straight back through GameSettingsStore.set. Nested objects open another level of the
 * same screen.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.eldaro.launcher.Nav
import com.eldaro.launcher.Route
import com.eldaro.launcher.server.GameSettingsStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * Editor for the server's game settings. The top level lists the sections; a
 * non-empty path lists the settings under it, and nested objects drill into a
 * sub-page. Changes save as they are made.
 */
@Composable
fun GameSettingsScreen(nav: Nav, path: List<String>) {
    val sections by GameSettingsStore.sections.collectAsState()
    val error by GameSettingsStore.error.collectAsState()
    GameSettingsStore.revision.collectAsState().value // read, so that each edit redraws the rows

    // This runs again whenever path changes, but it reloads only at the top level. Sub-pages read
    // whatever the last top-level load left in the store.
    LaunchedEffect(path) { if (path.isEmpty()) GameSettingsStore.reload() }

    if (path.isEmpty()) {
        // A store error appears only on the top-level page, above the section list.
        error?.let { msg ->
            Section { Note(msg, color = WSColors.warn) }
        }
        Section(footer = "Changes save as you make them and the server picks them up within a few " +
                "seconds — no restart. Some only apply to Pokémon that spawn afterwards.") {
            sections.forEach { sec ->
                val key = GameSettingsStore.label(sec)
                // Keying remember on nav and sec keeps the same click lambda across
                // recompositions. For example, a section "spawning" pushes the path ["spawning"].
                NavRow(key, onClick = remember(nav, sec) { { nav.push(Route.ServerSettings(listOf(sec))) } })
            }
        }
    } else {
        // Appending each key extends the path, so ["spawning"] plus "rate" becomes ["spawning",
        // "rate"]. An empty key list shows only the footer.
        val keys = GameSettingsStore.keys(path)
        Section(footer = if (keys.isEmpty()) "Nothing in here." else null) {
            keys.forEach { k -> SettingRow(nav, path + k, k) }
        }
    }
}

@Composable
private fun SettingRow(nav: Nav, path: List<String>, key: String) {
    val label = GameSettingsStore.label(key)
    val why = GameSettingsStore.explanation(path)
    // The warning colour applies only when the explanation contains "EXPERIMENT". In every other
    // case the colour stays null, so the row uses its default.
    val whyColor = why?.let { if (it.contains("EXPERIMENT")) WSColors.warn else null }
    // In the Int/Long branch, text is parsed as a Long and stored as an Int when it fits, so "5"
    // becomes Int 5 and "3000000000" stays a Long. Other text is stored as a Double only if it has
    // a fraction: "1.5" is saved, while "2.0" and unparseable text save nothing.
    when (val v = GameSettingsStore.value(path)) {
        is Boolean -> ToggleRow(
            label, v, why, whyColor = whyColor,
            onChange = remember(path) { { nv: Boolean -> GameSettingsStore.set(path, nv) } },
        )
        is Int, is Long -> NumberField(label, v.toString(), why, whyColor, decimal = false,
            onChange = remember(path) {
                { t: String -> t.toLongOrNull()?.let { n ->
                    GameSettingsStore.set(path, if (n in Int.MIN_VALUE..Int.MAX_VALUE) n.toInt() else n)
                } // Android's JSON writer saves 1.0 as 1, so a decimal setting may be shown here.
                    ?: t.toDoubleOrNull()?.takeIf { it % 1.0 != 0.0 }?.let { GameSettingsStore.set(path, it) } }
            })
        is Double, is Float -> NumberField(label, v.toString(), why, whyColor, decimal = true,
            onChange = remember(path) {
                { t: String -> t.toDoubleOrNull()?.let { GameSettingsStore.set(path, it) } }
            })
        is JSONObject -> NavRow(label, why, GameSettingsStore.keys(path).size.toString(),
            onClick = remember(nav, path) { { nav.push(Route.ServerSettings(path)) } })
        is JSONArray -> {
            // Array elements are joined with ", ", so [1, 2] shows as "1, 2".
            val shown = (0 until v.length()).joinToString(", ") { v.opt(it).toString() }
            // The text is remembered per path, so it holds the user's typing instead of being
            // rebuilt from the stored array on each recompose.
            val text = remember(path) { mutableStateOf(shown) }
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it; GameSettingsStore.set(path, GameSettingsStore.parseList(it, v)) },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth(),
                )
                why?.let { Text(it, style = MaterialTheme.typography.bodySmall,
                    color = whyColor ?: MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        else -> {
            // Both a Kotlin null and JSONObject.NULL show as an empty field.
            val text = remember(path) { mutableStateOf(v?.takeIf { it != JSONObject.NULL }?.toString() ?: "") }
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it; GameSettingsStore.set(path, it) },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    singleLine = true,
                )
                why?.let { Text(it, style = MaterialTheme.typography.bodySmall,
                    color = whyColor ?: MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}

/**
 * Shows a right-aligned field capped at 120dp beside the label. Raw text goes to onChange, which
 * decides what gets saved, so invalid text stays visible but is never stored.
 */
@Composable
private fun NumberField(label: String, initial: String, why: String?, whyColor: Color?,
                        decimal: Boolean, onChange: (String) -> Unit) {
    // Keyed only on label, so a save does not reset the typing to the reformatted stored value.
    val text = remember(label) { mutableStateOf(initial) }
    ItemRow(label, why, whyColor) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it; onChange(it) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End),
            modifier = Modifier.widthIn(max = 120.dp),
        )
    }
}
