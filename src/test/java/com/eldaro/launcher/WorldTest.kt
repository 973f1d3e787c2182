/*
 * Drives the World Data screen under Robolectric: importing .osm.pbf extracts into SQLite world
 * packs, loading a pack catalog, and sizing downloads. Each test restarts the app through
 * TestApp.start and gets its files from a local FileServer or from the shadowed document picker.
 * It waits for background work by polling OSMImport and WorldPacks state with TestApp.waitFor or
 * compose.waitUntil. Results are checked in the files under Paths.worldDir and in the text the
 * screen shows.
 */
package com.eldaro.launcher

import android.content.ClipboardManager
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.eldaro.launcher.ui.downloadSizeText
import com.eldaro.launcher.world.OSMImport
import com.eldaro.launcher.world.WorldPacks
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()
    @get:Rule val temp = TemporaryFolder()

    /**
     * The bundled Monaco extract, read again for each test because JUnit makes a new instance per
     * test method.
     */
    private val pbf: ByteArray = javaClass.getResourceAsStream("/osm/monaco.osm.pbf")!!.readBytes()

    /**
     * prepare runs after start-up has set Paths up but before the activity launches, so the files
     * it writes are already there when the screen opens.
     */
    private fun openWorldData(prepare: () -> Unit = {}): ActivityScenario<MainActivity> {
        TestApp.start()
        prepare()
        return TestApp.launch().also {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("World Data").performScrollTo().performClick()
        }
    }

    /**
     * An import counts as finished only when OSMImport no longer runs it and WorldPacks holds no
     * phase for it; both must hold.
     */
    private fun waitForImport(id: String) = TestApp.waitFor("the import of $id") {
        !OSMImport.isRunning(id) && WorldPacks.phases.value[id] == null
    }

    /**
     * Lower-case hex with two digits per byte, the form the sidecar and the catalog use for
     * sha256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Reads the first column of the first row, so sql must be a single-value query such as
     * COUNT(*).
     */
    private fun count(db: SQLiteDatabase, sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aPickedExtractBecomesAPackWithItsStopsGymsAndPark() {
        val scenario = openWorldData {
            // A file in the bundled world directory, so that a built-in pack is listed beside the
            // imported one.
            File(Paths.bundledWorldDir, "base.sqlite").apply { parentFile!!.mkdirs(); writeText("built in") }
        }
        // The pack id comes from this name: monaco-ville-latest.osm.pbf becomes monaco-ville,
        // which the wait and the file names below rely on.
        val file = File(temp.root, "monaco-ville-latest.osm.pbf").apply { writeBytes(pbf) }
        compose.onNodeWithText("Import an .osm.pbf file…").performScrollTo().performClick()
        TestApp.pick(scenario, file)
        waitForImport("monaco-ville")

        val pack = File(Paths.worldDir, "monaco-ville.sqlite")
        SQLiteDatabase.openDatabase(pack.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            // The bench and the nameless café are no places; the park is one, and a gym.
            assertEquals(5, count(db, "SELECT COUNT(*) FROM forts"))
            assertEquals(1, count(db, "SELECT COUNT(*) FROM forts WHERE kind = 1 AND name = 'Jardin Exotique'"))
            assertEquals(1, count(db, "SELECT COUNT(*) FROM forts WHERE kind = 1 AND name = 'Musée Océanographique'"))
            assertEquals(1, count(db, "SELECT COUNT(*) FROM parks WHERE name = 'Jardin Exotique'"))
        }
        val sidecar = JSONObject(File(Paths.worldDir, "monaco-ville.json").readText())
        assertEquals("monaco-ville.sqlite", sidecar.getString("file"))
        // The sidecar's fort count agrees with the five rows counted in forts above.
        assertEquals(5, sidecar.getInt("forts"))
        assertFalse(sidecar.getBoolean("biomes"))
        assertEquals(sha256(pack.readBytes()), sidecar.getString("sha256"))
        compose.onNodeWithText("Installed").performScrollTo()
        compose.onNodeWithText("Monaco Ville").assertIsDisplayed()
        compose.onNodeWithText("Built-in world").performScrollTo().assertIsDisplayed()
        // Only the imported pack offers Delete and the built-in one offers none, so the count is
        // 1.
        compose.onAllNodesWithText("Delete").assertCountEquals(1) // a built-in pack stays
    }

    @Test
    fun anExtractFromAUrlFallsBackToTheDatedNameWhenTheLatestIsMissing() {
        FileServer().use { server ->
            val day = SimpleDateFormat("yyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            server.files["/europe/monaco-$day.osm.pbf"] = pbf
            openWorldData()
            compose.onNodeWithText("Catalog URL").performTextInput("${server.url}/europe/monaco-latest.osm.pbf")
            compose.onNodeWithText("Load countries").performClick()
            waitForImport("monaco")
            assertTrue(WorldPacks.installed.value.containsKey("monaco"))
            // The extract URL went into the Catalog URL field, yet the saved catalog URL stays
            // empty.
            assertEquals("", Launcher.prefs.value.worldCatalogURL)
            compose.onNodeWithText("Monaco").performScrollTo().assertIsDisplayed()
        }
    }

    @Test
    fun aFileThatIsNotAnExtractFailsWithItsMessage() {
        val scenario = openWorldData()
        compose.onNodeWithText("Import an .osm.pbf file…").performScrollTo().performClick()
        TestApp.pick(scenario, temp.newFile("notes.txt").apply { writeText("Milk\nEggs\n") })
        // The id of notes.txt is notes-txt, with the dot turned into a dash.
        TestApp.waitFor("the import to fail") { !OSMImport.isRunning("notes-txt") }
        compose.onNodeWithText("This isn't an .osm.pbf file (a block header has an impossible size).").assertIsDisplayed()
        compose.onNodeWithText("Dismiss").performClick()
        // After Dismiss no Importing row remains.
        compose.onAllNodesWithText("Importing").assertCountEquals(0)
        assertFalse(File(Paths.worldDir, "notes-txt.sqlite").exists())
    }

    @Test
    fun catalogPacksDownloadVerifyUpdateAndDelete() {
        FileServer().use { server ->
            val v1 = "pack one".toByteArray()
            val v2 = "pack two".toByteArray()
            // Every entry claims 8 bytes, the length of both "pack one" and "pack two".
            fun entry(id: String, name: String, file: String, sha: String) =
                """{"id": "$id", "name": "$name", "region": "europe/$id", "file": "$file", "bytes": 8, "sha256": "$sha", "forts": 42}"""
            server.files["/packs/monaco-1.sqlite"] = v1
            server.files["/packs/monaco-2.sqlite"] = v2
            // Andorra is served the first pack's bytes, but the second catalog lists it with the
            // second pack's checksum.
            server.files["/packs/andorra.sqlite"] = v1
            server.files["/catalog.json"] = """{"packs": [${entry("monaco", "Monaco", "packs/monaco-1.sqlite", sha256(v1))}]}""".toByteArray()
            openWorldData()
            compose.onNodeWithText("Catalog URL").performTextInput("${server.url}/catalog.json")
            compose.onNodeWithText("Load countries").performClick()
            compose.waitUntil(10_000) { WorldPacks.catalog.value.size == 1 }
            compose.onNodeWithText("Download").performScrollTo().performClick()
            TestApp.waitFor("the download") { WorldPacks.installed.value.containsKey("monaco") && WorldPacks.phases.value.isEmpty() }
            assertEquals("pack one", File(Paths.worldDir, "monaco.sqlite").readText())

            // The catalog moves on: a new Monaco, and an Andorra whose checksum is wrong.
            server.files["/catalog.json"] = ("""{"packs": [${entry("monaco", "Monaco", "packs/monaco-2.sqlite", sha256(v2))},""" +
                """${entry("andorra", "Andorra", "packs/andorra.sqlite", sha256(v2))}]}""").toByteArray()
            compose.onNodeWithText("Load countries").performScrollTo().performClick()
            compose.waitUntil(10_000) { WorldPacks.catalog.value.size == 2 }
            // Monaco is installed and offers Update, so the only Download left belongs to Andorra.
            compose.onNodeWithText("Download").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("checksum mismatch", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Only Monaco's pack and sidecar remain, so the failed Andorra download left no file
            // behind.
            assertEquals(listOf("monaco.json", "monaco.sqlite"), Paths.worldDir.list()!!.sorted())

            compose.onNodeWithText("Update").performScrollTo().performClick()
            TestApp.waitFor("the update") { WorldPacks.phases.value["monaco"] == null && File(Paths.worldDir, "monaco.sqlite").readText() == "pack two" }
            compose.onNodeWithText("Delete").performScrollTo().performClick()
            // The first Delete asks; the last node with that text is the confirming button.
            compose.onAllNodesWithText("Delete").onLast().performClick()
            assertEquals(emptyList<String>(), Paths.worldDir.list()!!.toList())
            // With nothing installed, both catalog entries offer Download again.
            compose.onAllNodesWithText("Download").assertCountEquals(2)
        }
    }

    @Test
    fun theRegionsListFiltersAndAddAsksFirstWithTheSize() {
        openWorldData()
        compose.onNodeWithText("Add from OpenStreetMap").performScrollTo().performClick()
        // Replacement rather than input, so the query is exactly germ whatever the field held
        // before.
        compose.onNodeWithText("Search").performTextReplacement("germ")
        compose.onNodeWithText("Germany").assertIsDisplayed()
        compose.onAllNodesWithText("France").assertCountEquals(0)
        compose.onAllNodesWithText("United States").assertCountEquals(0)

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Copy link").performClick()
        val clip = TestApp.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied link is Geofabrik's -latest extract for the region path europe/germany.
        assertEquals("https://download.geofabrik.de/europe/germany-latest.osm.pbf", clip)

        // Nothing leaves this machine: the size lookup goes to a proxy that is not there.
        System.setProperty("https.proxyHost", "127.0.0.1")
        // Nothing listens on a port that was just freed, so the HTTPS size lookup fails and the
        // dialog shows an unknown amount.
        System.setProperty("https.proxyPort", TestApp.freePort().toString())
        try {
            compose.onNodeWithContentDescription("Add Germany").performClick()
            compose.onNodeWithText("Add Germany?").assertIsDisplayed()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Downloads an unknown amount", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Cancel").performClick()
            // Cancel starts no import for the pack id derived from europe/germany.
            assertFalse(OSMImport.isRunning(OSMImport.packID("europe/germany")))
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun theSizeOfADownloadComesFromTheServerOrItsDatedExtract() {
        TestApp.start()
        FileServer().use { server ->
            val day = SimpleDateFormat("yyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            // 2,500,000 bytes reads as 2.5 MB, so the text counts decimal megabytes of 1,000,000
            // bytes.
            server.files["/europe/monaco-latest.osm.pbf"] = ByteArray(2_500_000)
            // Andorra has only a dated extract, so its 1.5 MB must come from the fallback name
            // after the -latest lookup gets 404.
            server.files["/europe/andorra-$day.osm.pbf"] = ByteArray(1_500_000)
            assertEquals("2.5 MB", downloadSizeText(URL("${server.url}/europe/monaco-latest.osm.pbf"), TestApp.app))
            assertEquals("1.5 MB", downloadSizeText(URL("${server.url}/europe/andorra-latest.osm.pbf"), TestApp.app))
            // Neither name exists for nowhere, so both lookups get 404 and the text falls back to
            // an unknown amount.
            assertEquals("an unknown amount", downloadSizeText(URL("${server.url}/europe/nowhere-latest.osm.pbf"), TestApp.app))
        }
    }
}
