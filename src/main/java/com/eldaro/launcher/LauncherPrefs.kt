/*
 * Holds the launcher's settings as one immutable value and moves it to and from the JSON prefs
 * file. Every field has a default, so a bare constructor call gives the full default set. fromJson
 * falls back to that default set for each key it can't use. load reads the file through fromJson,
 * and save writes toJson's output through AtomicFile. Both catch exceptions, log them with WSLog
 * and carry on rather than throw.
 */
package com.eldaro.launcher

import org.json.JSONArray
import org.json.JSONObject

data class LauncherPrefs(
    val autoLaunch: Boolean = true,
    val autoLaunchDelay: Double = 2.0,
    val launchCount: Int = 0,
    val serverMode: ServerMode = ServerMode.ONLINE,
    val serverPort: Int = 8443,
    val serverPlainPort: Int = 8080,
    val gameEditorPort: Int = 8081,
    val startServerOnLaunch: Boolean = true,
    val remoteHost: String = "",
    val remotePort: Int = 443,
    val remotePlainPort: Int = 80,
    val onlineAddress: String = "203.0.113.10:8888",
    val redirectHostnames: List<String> = listOf(
        "pgorelease.nianticlabs.com",
        "*.nianticlabs.com",
        "sso.pokemon.com",
        "*.pokemon.com",
        "pokemongo.zendesk.com",
        "*.zendesk.com",
    ),
    val recolorMapTiles: Boolean = true,
    val worldCatalogURL: String = "",
    val notificationsEnabled: Boolean = true,
    val notifyServerState: Boolean = true,
    val notifyEggs: Boolean = true,
    val notifyLures: Boolean = true,
    val lureWarningMinutes: Int = 5,
    val injectMods: Boolean = true,
    val reportStats: Boolean = false,
    val reportTrainer: String = "",
    val profileSiteURL: String = "",
    val profileUnlocked: Boolean = false,
) {
    /** The online server's address, parsed; null when it isn't one. */
    val onlineEndpoint: OnlineEndpoint? get() = OnlineEndpoint.parse(onlineAddress)

    /**
     * Each field goes under a key equal to its property name, with serverMode stored as its key
     * string and the hostname list as a JSON array. Renaming a key here means renaming it in
     * fromJson too, or saved values silently fall back to defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("autoLaunch", autoLaunch)
        put("autoLaunchDelay", autoLaunchDelay)
        put("launchCount", launchCount)
        put("serverMode", serverMode.key)
        put("serverPort", serverPort)
        put("serverPlainPort", serverPlainPort)
        put("gameEditorPort", gameEditorPort)
        put("startServerOnLaunch", startServerOnLaunch)
        put("remoteHost", remoteHost)
        put("remotePort", remotePort)
        put("remotePlainPort", remotePlainPort)
        put("onlineAddress", onlineAddress)
        put("redirectHostnames", JSONArray(redirectHostnames))
        put("recolorMapTiles", recolorMapTiles)
        put("worldCatalogURL", worldCatalogURL)
        put("notificationsEnabled", notificationsEnabled)
        put("notifyServerState", notifyServerState)
        put("notifyEggs", notifyEggs)
        put("notifyLures", notifyLures)
        put("lureWarningMinutes", lureWarningMinutes)
        put("injectMods", injectMods)
        put("reportStats", reportStats)
        put("reportTrainer", reportTrainer)
        put("profileSiteURL", profileSiteURL)
        put("profileUnlocked", profileUnlocked)
    }

    companion object {
        /**
         * Enforced only when reading. The constructor accepts any value, so a delay of 0.2 is
         * saved as 0.2 and comes back as 0.5 on the next load.
         */
        const val MIN_AUTO_LAUNCH_DELAY = 0.5

        /**
         * Each opt call returns the matching field of a default instance when the key is absent or
         * its value can't be converted. So a file from an older build that lacks, say,
         * lureWarningMinutes still loads, with 5 for that field.
         */
        fun fromJson(o: JSONObject): LauncherPrefs {
            val def = LauncherPrefs()
            // optJSONArray gives null when the key is missing or isn't an array, and only then are
            // the default hostnames used. An empty array gives an empty list, which removes all
            // redirects rather than restoring them.
            val hosts = o.optJSONArray("redirectHostnames")
            return LauncherPrefs(
                autoLaunch = o.optBoolean("autoLaunch", def.autoLaunch),
                autoLaunchDelay = o.optDouble("autoLaunchDelay", def.autoLaunchDelay)
                    .coerceAtLeast(MIN_AUTO_LAUNCH_DELAY),
                launchCount = o.optInt("launchCount", def.launchCount),
                serverMode = ServerMode.of(o.optString("serverMode", def.serverMode.key)),
                serverPort = o.optInt("serverPort", def.serverPort),
                serverPlainPort = o.optInt("serverPlainPort", def.serverPlainPort),
                gameEditorPort = o.optInt("gameEditorPort", def.gameEditorPort),
                startServerOnLaunch = o.optBoolean("startServerOnLaunch", def.startServerOnLaunch),
                remoteHost = o.optString("remoteHost", def.remoteHost),
                remotePort = o.optInt("remotePort", def.remotePort),
                remotePlainPort = o.optInt("remotePlainPort", def.remotePlainPort),
                onlineAddress = def.onlineAddress,   // always the default, never read from the file
                redirectHostnames = if (hosts == null) def.redirectHostnames
                    else (0 until hosts.length()).map { hosts.getString(it) },
                recolorMapTiles = o.optBoolean("recolorMapTiles", def.recolorMapTiles),
                worldCatalogURL = o.optString("worldCatalogURL", def.worldCatalogURL),
                notificationsEnabled = o.optBoolean("notificationsEnabled", def.notificationsEnabled),
                notifyServerState = o.optBoolean("notifyServerState", def.notifyServerState),
                notifyEggs = o.optBoolean("notifyEggs", def.notifyEggs),
                notifyLures = o.optBoolean("notifyLures", def.notifyLures),
                lureWarningMinutes = o.optInt("lureWarningMinutes", def.lureWarningMinutes),
                injectMods = o.optBoolean("injectMods", def.injectMods),
                reportStats = o.optBoolean("reportStats", def.reportStats),
                reportTrainer = o.optString("reportTrainer", def.reportTrainer),
                profileSiteURL = o.optString("profileSiteURL", def.profileSiteURL),
                profileUnlocked = o.optBoolean("profileUnlocked", def.profileUnlocked),
            )
        }

        /**
         * A missing file returns defaults without logging, since that is the normal first-run
         * case. Any exception thrown while reading or parsing is logged and also yields defaults.
         */
        fun load(): LauncherPrefs {
            val file = Paths.prefsFile
            if (!file.exists()) return LauncherPrefs()
            return try {
                fromJson(JSONObject(file.readText()))
            } catch (e: Exception) {
                WSLog("prefs", "could not read launcher.json (${e.message}) -- using defaults")
                LauncherPrefs()
            }
        }

        /**
         * toString(2) pretty-prints with two-space indents. Failures are only logged, so callers
         * can't tell that a save didn't happen, and the next load returns whatever the file last
         * held.
         */
        fun save(prefs: LauncherPrefs) {
            try {
                AtomicFile.write(Paths.prefsFile, prefs.toJson().toString(2))
            } catch (e: Exception) {
                WSLog("prefs", "could not save launcher.json: ${e.message}")
            }
        }
    }
}
