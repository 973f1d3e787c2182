/*
 * Host-side tests of launcher rules that no screen would reveal at once: merging and migrating
 * saved mods and preferences, strict address parsing, refusing unsafe backups and pack ids, OSM
 * naming, pack metadata, log redaction and edits to the server settings file. Tests that touch
 * files call TestApp.start first, so Paths points into the test app's storage.
 */
package com.eldaro.launcher

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.eldaro.launcher.mods.ModsConfig
import com.eldaro.launcher.server.GameSettingsStore
import com.eldaro.launcher.world.OSMImport
import com.eldaro.launcher.world.PackPhase
import com.eldaro.launcher.world.PackWriter
import com.eldaro.launcher.world.WorldPack
import com.eldaro.launcher.world.WorldPacks
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, where a slip would not show on a screen at once. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun modsFromAnOlderOrPartialFileAreMergedOverTheCatalog() {
        TestApp.start()
        // This is a version-1 file with an unknown key "gone" and only some mods listed.
        Paths.modsFile.writeText("""{"version": 1, "mods": {"fps60": true, "weather": false, "gone": true}}""")
        val mods = ModsConfig.load()
        // Loading a version-1 file forces 60 FPS off, even though the file says true.
        assertFalse(mods.isOn("fps60"))                 // version 1 files get 60 FPS off
        assertFalse("gone" in mods.mods)                 // no longer in the catalog
        assertTrue(mods.isOn("quick_catch"))             // missing: its default
        assertTrue(mods.isOn("weather_rain3d") && !mods.isEffectivelyOn("weather_rain3d"))
        assertEquals(ModsConfig.CURRENT_VERSION, mods.version)
        Paths.modsFile.writeText("{broken")
        // Unparseable JSON loads as the full defaults instead of throwing.
        assertEquals(ModsConfig.defaults, ModsConfig.load())
    }

    @Test
    fun savedSettingsKeepTheirFloorAndABrokenFileGivesDefaults() {
        TestApp.start()
        Paths.prefsFile.writeText("""{"autoLaunchDelay": 0.1, "redirectHostnames": [], "serverMode": "remote", "onlineAddress": "198.51.100.7"}""")
        val prefs = LauncherPrefs.load()
        // The 0.1-second delay is raised to the 0.5 floor. The empty hostname list stays empty
        // instead of falling back to defaults.
        assertEquals(0.5, prefs.autoLaunchDelay, 0.0)
        assertEquals(emptyList<String>(), prefs.redirectHostnames)
        assertEquals(ServerMode.REMOTE, prefs.serverMode)
        // The onlineAddress key in this file leaves onlineEndpoint at its default value.
        assertEquals(LauncherPrefs().onlineEndpoint, prefs.onlineEndpoint)
        Paths.prefsFile.writeText("not json")
        assertEquals(LauncherPrefs(), LauncherPrefs.load())
    }

    @Test
    fun onlineAddressesAreParsedStrictly() {
        // Surrounding spaces are trimmed, the scheme is matched in any case, and the path is
        // dropped. The octet 051 is read as decimal 51, and the explicit port 99 is kept.
        assertEquals(OnlineEndpoint("198.51.100.7", 99), OnlineEndpoint.parse(" HTTPS://198.051.100.7:99/path "))
        assertEquals(OnlineEndpoint.DEFAULT_PORT, OnlineEndpoint.parse("198.51.100.7")!!.port)
        // A host name, an octet above 255 and a port of 0 are each rejected with null, not an
        // exception.
        assertNull(OnlineEndpoint.parse("play.example"))
        assertNull(OnlineEndpoint.parse("198.51.100.256"))
        assertNull(OnlineEndpoint.parse("198.51.100.7:0"))
    }

    @Test
    fun aBackupThatReachesOutsideItsFoldersOrHasNoTrainerIsRefused() {
        TestApp.start()
        fun stage(files: String): String? {
            val file = temp.newFile().apply { writeText("""{"format": "eldaro-backup", "files": $files}""") }
            // The helper returns null when staging succeeds, or the IllegalArgumentException's
            // message when it refuses.
            return try { ProfileBackup.stage(TestApp.app, Uri.fromFile(file)); null } catch (e: IllegalArgumentException) { e.message }
        }
        assertEquals("The backup has an unexpected file: saves/../launcher.json", stage("""{"saves/../launcher.json": "e30="}"""))
        // A path that climbs out with .. is refused, and so is one nested deeper than one level
        // under saves.
        assertEquals("The backup has an unexpected file: saves/a/b.json", stage("""{"saves/a/b.json": "e30="}"""))
        assertEquals("The backup has no trainers in it.", stage("""{"friends.json": "e30="}"""))
        // After all three refusals, no pending-restore file is left behind.
        assertFalse(File(Paths.root, "pending-restore.wsbackup").exists())
    }

    @Test
    fun osmAddressesAndNames() {
        // Recognition trims the URL first. A catalog .json URL is not treated as an extract.
        assertTrue(OSMImport.isOSMExtract(" https://download.geofabrik.de/europe/monaco-latest.osm.pbf "))
        assertFalse(OSMImport.isOSMExtract("https://packs.example/catalog.json"))
        assertEquals("Monaco" to "europe/monaco",
            OSMImport.nameAndRegion(URL("https://download.geofabrik.de/europe/monaco-latest.osm.pbf")))
        // The name comes from the file name minus -latest.osm.pbf, capitalised. The region is the
        // URL path before the file, so a file served from the root has an empty region.
        assertEquals("Monaco" to "", OSMImport.nameAndRegion(URL("http://127.0.0.1:8000/monaco-latest.osm.pbf")))
        assertEquals("Andorra", OSMImport.displayName("andorra.pbf"))
        // The pack id is the region with "/" replaced by "-".
        assertEquals("europe-monaco", OSMImport.packID("europe/monaco"))
    }

    @Test
    fun aPackWithStopsButNoParksStillRecordsTheirCoverage() {
        TestApp.start()
        val out = File(temp.root, "stops.sqlite")
        PackWriter.write(listOf(OSMImport.Fort("n1", 43.7, 7.4, false, "A"), OSMImport.Fort("n2", 43.8, 7.5, true, "B")),
            out, "Stops", "")
        SQLiteDatabase.openDatabase(out.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf("bbox")).use {
                assertTrue(it.moveToFirst())
                // The bounding box is stored as a list holding one box of min lat, min lng, max
                // lat and max lng: 43.7, 7.4 from the first fort and 43.8, 7.5 from the second. It
                // is written even though no parks were given.
                assertEquals("[[43.7, 7.4, 43.8, 7.5]]", it.getString(0))
            }
        }
    }

    @Test
    fun redactionRoundsKeyedCoordinatesAndMasksQuotedPasswordsButKeepsTimes() {
        val line = """12:01:02.345 [game] login {"password": "s3cret", "lat": 48.858370, "lng": -2.294481}"""
        // Only values under coordinate keys are rounded, to one decimal, so 48.858370 becomes 48.9
        // and -2.294481 becomes -2.3. The timestamp's digits stay untouched. The password is
        // masked with eight asterisks whatever its length.
        assertEquals("""12:01:02.345 [game] login {"password": "********", "lat": 48.9, "lng": -2.3}""", LogExport.redact(line))
        assertEquals("""{"password": "********", "coordinates": [151.2, -33.9]}""",
            LogExport.redact("""{"password": "blue&green", "coordinates": [151.209290, -33.868820]}"""))
        // A quoted value is masked whole, spaces included. An unquoted one is masked only up to
        // the next &.
        assertEquals("""pass="********" pwd=********&x""", LogExport.redact("""pass="two words" pwd=abc&x"""))
    }

    @Test
    fun serverSettingsListsKeepTheirKindAndEditsNeedAnExistingSection() {
        // The existing array sets the kind. Against [3], the entry x is dropped and 2.5 stays a
        // number. Against ["z"], entries are trimmed and empty ones are dropped.
        assertEquals("[1,2.5]", GameSettingsStore.parseList("1, 2.5, x", JSONArray("[3]")).toString())
        assertEquals("""["a","b"]""", GameSettingsStore.parseList(" a ,, b", JSONArray("""["z"]""")).toString())
        // An empty list takes the kind of what is typed.
        assertEquals("""["Ash","Gary"]""", GameSettingsStore.parseList("Ash, Gary", JSONArray()).toString())
        assertEquals("[1,25]", GameSettingsStore.parseList("1, 25", JSONArray()).toString())
        // A label is the snake_case key split into words, each capitalised.
        assertEquals("Max HP", GameSettingsStore.label("max_hp"))
        TestApp.start()
        AtomicFile.write(Paths.settingsFile, """{"spawns": {"rate": 1}}""")
        GameSettingsStore.reload()
        GameSettingsStore.set(listOf("missing", "rate"), 2)
        // Setting a value under a section the file lacks stores nothing.
        assertNull(GameSettingsStore.value(listOf("missing", "rate")))
        assertTrue(GameSettingsStore.writeValue("names", "gym_color", "team"))
        // writeValue returns true, and the file then holds names.gym_color set to "team".
        assertEquals("team", JSONObject(Paths.settingsFile.readText()).getJSONObject("names").getString("gym_color"))
    }

    @Test
    fun aCatalogPackWhoseIdLeavesTheWorldFolderIsRefused() {
        TestApp.start()
        FileServer().use { server ->
            kotlinx.coroutines.runBlocking {
                // The catalog is loaded inside runBlocking, so it is in place before the download
                // is tried.
                server.files["/catalog.json"] = """{"packs": []}""".toByteArray()
                WorldPacks.loadCatalog("${server.url}/catalog.json")
            }
            WorldPacks.download(WorldPack("../escape", "Escape", "", "x.sqlite", 1, "00", 1, null, null, null))
            // The failure is recorded under the pack's own id, with a message naming the invalid
            // id.
            assertEquals(PackPhase.Failed("That pack has an invalid id."), WorldPacks.phases.value["../escape"])
            // This is the file "../escape" would resolve to from the world folder. Its absence
            // shows the download never started writing there.
            assertFalse(File(Paths.worldDir.parentFile, "escape.sqlite.part").exists())
        }
    }
}
