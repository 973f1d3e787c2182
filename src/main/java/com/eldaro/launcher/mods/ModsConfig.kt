package com.eldaro.launcher.mods

import com.eldaro.launcher.AtomicFile
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import org.json.JSONObject

/**
 * Versioned mods.json: every mod's on/off state plus plain numeric values
 * (such as the night music hours, ModsCatalog.NIGHT_*_HOUR).
 */
data class ModsConfig(
    val version: Int = 1,
    val mods: Map<String, Boolean> = emptyMap(),
    val values: Map<String, Double> = emptyMap(),
) {
    /**
     * An absent key counts as off, not as its defaultOn.
     */
    fun isOn(key: String): Boolean = mods[key] == true

    /**
     * [isOn] plus the dependency rule: a mod whose [ModDescriptor.requires]
     * lists a mod that is not effectively on is off too.
     */
    fun isEffectivelyOn(key: String): Boolean {
        if (!isOn(key)) return false
        // Keys outside the catalog depend only on their own switch.
        val d = ModsCatalog.descriptor(key) ?: return true
        // Recursive, so requirements chain: weather_rain3d checks weather, which checks its own
        // requires. requires lists must not form a cycle, or this never returns.
        return d.requires.all { isEffectivelyOn(it) }
    }

    /**
     * Sets only this switch. Turning weather off leaves weather_rain3d stored as true, but
     * isEffectivelyOn reports it off.
     */
    fun with(key: String, on: Boolean) = copy(mods = mods + (key to on))

    /** Pure JSON form, sorted keys for a stable file. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        // Sorted so saving the same config twice writes an identical file.
        put("mods", JSONObject().apply { mods.toSortedMap().forEach { (k, v) -> put(k, v) } })
        put("values", JSONObject().apply { values.toSortedMap().forEach { (k, v) -> put(k, v) } })
    }

    companion object {
        const val CURRENT_VERSION = 2

        val defaults: ModsConfig
            get() = ModsConfig(
                version = CURRENT_VERSION,
                mods = ModsCatalog.all.associate { it.key to it.defaultOn },
            )

        fun load(): ModsConfig {
            val f = Paths.modsFile
            if (!f.exists()) return defaults
            return try {
                val json = JSONObject(f.readText())
                val stored = mutableMapOf<String, Boolean>()
                json.optJSONObject("mods")?.let { o ->
                    for (k in o.keys()) stored[k] = o.optBoolean(k)
                }
                // Merge over the catalog: a mod missing from the file
                // shows its default.
                val known = ModsCatalog.all.map { it.key }.toSet()
                for (d in ModsCatalog.all) {
                    if (d.key !in stored) stored[d.key] = d.defaultOn
                }
                // Files older than version 2 get fps60 switched off.
                if (json.optInt("version", 1) < 2) {
                    // Runs after the default fill, so it overrides a stored true. Once saved at
                    // version 2 the reset no longer applies, so a later switch-on sticks.
                    stored["fps60"] = false
                }
                val values = mutableMapOf<String, Double>()
                json.optJSONObject("values")?.let { o ->
                    for (k in o.keys()) values[k] = o.optDouble(k)
                }
                ModsConfig(
                    version = maxOf(json.optInt("version", 1), CURRENT_VERSION),
                    mods = stored.filterKeys { it in known },
                    values = values,
                )
            } catch (e: Exception) {
                // Any read or parse failure yields defaults; the file itself stays unchanged until
                // the next save.
                WSLog("mods", "could not read mods.json (${e.message}) -- defaults")
                defaults
            }
        }

        /** Writes [toJson] to mods.json atomically; failures are logged. */
        fun save(config: ModsConfig) {
            try {
                AtomicFile.write(Paths.modsFile, config.toJson().toString(2))
            } catch (e: Exception) {
                // The caller is not told, so the in-memory config can differ from the file.
                WSLog("mods", "could not write mods.json: ${e.message}")
            }
        }
    }
}
