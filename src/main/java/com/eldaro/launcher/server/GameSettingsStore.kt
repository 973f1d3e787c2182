package com.eldaro.launcher.server

import android.os.Handler
import android.os.Looper
import com.eldaro.launcher.AtomicFile
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The options in the server's settings.json.
 *
 * No hardcoded schema: the sections and keys come from the live settings.json. Explanations
 * come from settings_help.json next to the server and are simply absent if that file is missing.
 *
 * Reads/writes settings.json directly via JSONObject so unknown keys round-trip untouched; only
 * the value you change is touched. Saves are debounced so repeated changes write once.
 */
object GameSettingsStore {
    /**
     * Debounced saves run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var root = JSONObject()
    // True while a debounced save waits (minSdk 24 has no Handler.hasCallbacks).
    private var pending = false
    private var help: Map<String, String> = emptyMap()

    private val _sections = MutableStateFlow<List<String>>(emptyList())
    val sections: StateFlow<List<String>> = _sections

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // Bumped whenever a value is changed or the settings are reloaded.
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision

    fun reload() {
        flushPending()
        // Help is loaded once. If it ends up empty, it is retried on every reload.
        if (help.isEmpty()) loadHelp()
        val file = Paths.settingsFile
        if (!file.exists()) {
            _error.value = "No settings yet — start the server once."
            _sections.value = emptyList()
            return
        }
        try {
            root = JSONObject(file.readText())
            // Sections are the top-level objects; keys starting with "_" are metadata.
            _sections.value = root.keys().asSequence()
                .filter { !it.startsWith("_") && root.opt(it) is JSONObject }
                .sorted().toList()
            _error.value = null
            _revision.value++
        } catch (e: Exception) {
            _error.value = e.message
        }
    }

    private fun loadHelp() {
        help = try {
            val obj = JSONObject(File(Paths.pythonServerDir, "settings_help.json").readText())
            obj.keys().asSequence().associateWith { obj.getString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** Explanation for a leaf path like ["trainer", "ev_yield_limit"], or null if none. */
    fun explanation(path: List<String>): String? =
        if (path.size >= 2) help["${path[0]}.${path[1]}"] else null

    /** Visible keys at a path, with "_comment" keys hidden from every level. */
    fun keys(path: List<String>): List<String> =
        (value(path) as? JSONObject)?.keys()?.asSequence()
            ?.filter { !it.startsWith("_") }?.sorted()?.toList() ?: emptyList()

    fun value(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) {
            node = (node as? JSONObject)?.opt(key) ?: return null
        }
        return node
    }

    /** Set a leaf value in memory and schedule a debounced [save]. */
    fun set(path: List<String>, newValue: Any) {
        if (path.isEmpty()) return
        var node = root
        for (key in path.dropLast(1)) {
            // Missing parent objects are never created. If any is absent the change is ignored,
            // with no revision bump and no save.
            node = node.optJSONObject(key) ?: return
        }
        node.put(path.last(), newValue)
        _revision.value++
        main.removeCallbacks(saveTask)
        pending = true
        // Each change cancels the pending save and restarts the 600 ms delay, so a burst of edits
        // writes once, 600 ms after the last.
        main.postDelayed(saveTask, 600)
    }

    private val saveTask = Runnable { save() }

    /** A save that still waits is written now, before settings.json is read again. */
    private fun flushPending() {
        if (pending) { main.removeCallbacks(saveTask); save() }
    }

    /** Write settings.json now. */
    fun save() {
        pending = false
        try {
            val file = Paths.settingsFile
            AtomicFile.write(file, root.toString(2))
            _error.value = null
            WSLog("settings", "saved settings.json")
        } catch (e: Exception) {
            _error.value = "Could not save: ${e.message}"
        }
    }

    /**
     * Read one key straight from the on-disk settings.json -- independent of anything loaded
     * into root above, so it works even if that hasn't been reloaded yet. Null if the section
     * or key isn't there.
     */
    fun readValue(section: String, key: String): Any? = try {
        // Any read or parse failure also gives null, indistinguishable from a missing key.
        JSONObject(Paths.settingsFile.readText()).optJSONObject(section)?.opt(key)
    } catch (e: Exception) {
        null
    }

    /**
     * Immediately create-or-update one settings.json value with an atomic write, then reload the
     * in-memory copy if one was loaded.
     *
     * With [createIfMissing], a missing settings.json is created (section `{}` included).
     * A missing section is always created.
     */
    fun writeValue(section: String, key: String, value: Any, createIfMissing: Boolean = false): Boolean =
        try {
            flushPending()
            val current = if (createIfMissing && !Paths.settingsFile.exists()) {
                Paths.settingsFile.parentFile?.mkdirs()
                JSONObject()
            } else {
                // Without createIfMissing, a missing file throws here and the call returns false.
                JSONObject(Paths.settingsFile.readText())
            }
            val sectionObj = current.optJSONObject(section) ?: JSONObject().also { current.put(section, it) }
            sectionObj.put(key, value)
            AtomicFile.write(Paths.settingsFile, current.toString(2))
            WSLog("settings", "saved $section.$key")
            // Reloads only if the in-memory copy holds something, so a store that was never loaded
            // stays empty.
            if (root.length() > 0) reload()
            true
        } catch (e: Exception) {
            false
        }

    /** "ev_yield_limit" → "Ev yield limit", "max_hp" → "Max HP" (known short words uppercase). */
    fun label(key: String): String {
        val short = setOf("xp", "cp", "iv", "ivs", "hp", "km", "m", "ms", "id", "url")
        return key.split('_').mapIndexed { i, w ->
            when {
                // A short word is uppercased at any position, so "max_hp" gives "Max HP".
                w.lowercase(Locale.ROOT) in short -> w.uppercase(Locale.ROOT)
                i == 0 -> w.replaceFirstChar { it.uppercase() }
                else -> w
            }
        }.joinToString(" ")
    }

    /**
     * Parse a user-typed list ("1, 25, 150") into a JSONArray shaped like the existing one:
     * numeric if that's what lists of this setting hold, strings otherwise.
     */
    fun parseList(text: String, like: JSONArray): JSONArray {
        val items = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // An empty existing list gives no kind, so it is numeric only if every typed item is a number.
        val numeric = if (like.length() == 0) items.all { it.toDoubleOrNull() != null }
            else (0 until like.length()).all { like.opt(it) is Number }
        return if (numeric) {
            // Int is tried before Double, so "25" stays 25 rather than 25.0, and items that parse
            // as neither are dropped. For example, "1, 2.5, x" gives [1, 2.5].
            JSONArray(items.mapNotNull { it.toIntOrNull() ?: it.toDoubleOrNull() })
        } else JSONArray(items)
    }
}
