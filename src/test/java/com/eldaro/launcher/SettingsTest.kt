/*
 * Robolectric tests that open the Settings tab and check what its actions leave behind. They look
 * at the prefs file, notifications driven by polled data files, the certificate copied to
 * Downloads, a backup that is applied at the next start, the redacted log export, problem reports
 * sent to a site, and the log viewer. Each test begins with openSettings, which starts the app
 * with the given prefs and selects the tab. The temp folder holds the files that exist outside the
 * app's data directory.
 */
package com.eldaro.launcher

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerState
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()
    @get:Rule val temp = TemporaryFolder()

    private fun openSettings(prefs: LauncherPrefs = TestApp.quiet()): ActivityScenario<MainActivity> {
        TestApp.start(prefs)
        return TestApp.launch().also { compose.onNodeWithText("Settings").performClick() }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The slider is set to 3.3 s, and the saved delay is in half-second steps: 3.3 × 2 = 6.6,
     * which rounds to 7, giving 3.5 on screen and in the prefs file.
     */
    @Test
    fun autoLaunchAndItsDelayInHalfSecondsAreSaved() {
        openSettings()
        tap("Start the game automatically")
        // The test takes the first node with a SetProgress action as the delay slider.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3.3f) }
        compose.onNodeWithText("3.5 s").assertIsDisplayed()
        val saved = JSONObject(Paths.prefsFile.readText())
        assertTrue(saved.getBoolean("autoLaunch"))
        assertEquals(3.5, saved.getDouble("autoLaunchDelay"), 0.0)
    }

    /**
     * Only stop-1 runs out within minutes (3 of them; stop-2 has 60), and with 12.5 km walked only
     * egg-a's 10 km target is reached. After two 30 s polls, the exact list shows that each notice
     * was posted once; sorting makes the order irrelevant.
     */
    @Test
    fun notificationsForATestALureRunningOutAndAHatchedEggArePostedOnce() {
        openSettings()
        tap("Send a test notification")
        val now = System.currentTimeMillis()
        Paths.dataDir.mkdirs()
        File(Paths.dataDir, "lures.json").writeText("""{"lures": {
            "stop-1": {"expires_ms": ${now + 3 * 60_000}}, "stop-2": {"expires_ms": ${now + 60 * 60_000}}}}""")
        File(Paths.dataDir, "save.json").writeText("""{"stats": {"km_walked": 12.5}, "incubators": [
            {"id": "egg-a", "target_km": 10}, {"id": "egg-b", "target_km": 20}]}""")
        repeat(2) { ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS) } // two polls

        val posted = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") + ": " + it.extras.getString("android.text") }
        assertEquals(listOf(
            "Eldaro: Notifications are working.",
            "Lure running out: A lure has about 3 minutes left.",
            "Egg ready to hatch: One of your eggs has finished its distance.",
        ).sorted(), posted.sorted())
    }

    @Test
    fun theCertificateIsSavedToDownloadsOnceTheServerHasWrittenIt() {
        openSettings()
        compose.onNodeWithText("Start the server once so the certificate is unpacked.").performScrollTo()
        compose.onNodeWithText("Server").performClick()
        compose.onNodeWithText("Start").performClick()
        TestApp.waitFor("the server") { PythonServer.state.value == ServerState.RUNNING }
        compose.onNodeWithText("Settings").performClick()
        tap("Save to Downloads")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eldaro-ca.crt")
        assertEquals("Saved to ${saved.absolutePath}", ShadowToast.getTextOfLatestToast())
        assertEquals(Paths.caCertificate.readText(), saved.readText())
        assertTrue(saved.readText().startsWith("-----BEGIN CERTIFICATE-----"))
        Launcher.stopServer()
        TestApp.waitFor("the server to stop") { PythonServer.state.value == ServerState.STOPPED }
    }

    /**
     * Importing a backup only stages the restore; the save file keeps level 6 until restart. After
     * restart it holds level 5 again, and exactly one saves-before-restore- folder keeps the level
     * 6 copy.
     */
    @Test
    fun aBackupRestoresItsTrainerAtTheNextStartAndKeepsTheOldSave() {
        val scenario = openSettings()
        val ash = File(Paths.dataDir, "saves/ash.json").apply { parentFile!!.mkdirs(); writeText("""{"level": 5}""") }
        val backup = temp.newFile("Eldaro.wsbackup")
        tap("Export backup")
        TestApp.pick(scenario, backup)
        compose.onNodeWithText("Saved a backup of 1 trainer.").performScrollTo().assertIsDisplayed()

        val notABackup = temp.newFile("notes.txt").apply { writeText("hello") }
        tap("Import backup")
        TestApp.pick(scenario, notABackup)
        compose.onNodeWithText("That isn't a Eldaro backup.").performScrollTo().assertIsDisplayed()

        ash.writeText("""{"level": 6}""")
        tap("Import backup")
        TestApp.pick(scenario, backup)
        compose.onNodeWithText("Ready to restore ash. Restart Eldaro to finish.").performScrollTo().assertIsDisplayed()
        assertEquals("""{"level": 6}""", ash.readText()) // not before the restart

        TestApp.restart(scenario)
        assertEquals("""{"level": 5}""", ash.readText())
        val kept = Paths.dataDir.listFiles()!!.single { it.name.startsWith("saves-before-restore-") }
        assertEquals("""{"level": 6}""", File(kept, "saves/ash.json").readText())
    }

    /**
     * The export shares the log through a chooser whose ACTION_SEND intent carries a content Uri.
     * The text read from it has coordinates rounded to one decimal and the password value replaced
     * by eight asterisks. Once launcher.log is deleted, exporting only shows a toast.
     */
    @Test
    fun theExportedLogHasLocationsRoundedAndPasswordsMasked() {
        openSettings()
        WSLog("game", "player at 48.858370, 2.294481 after login password=hunter2")
        tap("Export the full log")
        val chooser = shadowOf(TestApp.app).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val text = TestApp.app.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() }
        assertTrue(text, text.contains("player at 48.9, 2.3 after login password=********"))
        assertFalse(text.contains("hunter2") || text.contains("48.858"))

        File(Paths.logsDir, "launcher.log").delete()
        tap("Export the full log")
        assertEquals("There is no log yet.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The first report goes to StandInSite, which stores it as a single file under reports. Send
     * stays disabled for "ab" and is enabled once the text is longer. The second attempt targets a
     * free port with nothing listening; the error appears while the typed text and the enabled
     * Send button stay.
     */
    @Test
    fun aProblemReportReachesTheSiteAndAnUnreachableSiteKeepsTheForm() {
        val data = temp.newFolder()
        StandInSite(data).use { site ->
            openSettings(TestApp.quiet().copy(profileSiteURL = site.url))
            tap("Report a problem")
            compose.onNodeWithText("What happened?").performTextInput("ab")
            compose.onNodeWithText("Send").assertIsNotEnabled()
            compose.onNodeWithText("What happened?").performTextInput("c: the map stays empty")
            compose.onNodeWithText("Send").assertIsEnabled().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Sent. Thanks!").fetchSemanticsNodes().isNotEmpty() }
            val report = JSONObject(File(data, "reports").listFiles()!!.single().readText())
            assertEquals("abc: the map stays empty", report.getString("what"))
            assertTrue(report.getString("log").contains("[launcher]"))
        }

        // freePort gives a port that no one listens on, so the send fails to connect.
        Launcher.updatePrefs { it.copy(profileSiteURL = "http://127.0.0.1:${TestApp.freePort()}") }
        // The OK button left over from the first report is pressed before the next report is
        // opened.
        compose.onNodeWithText("OK").performClick()
        tap("Report a problem")
        compose.onNodeWithText("What happened?").performTextInput("the map stays empty")
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Couldn't reach", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("the map stays empty").assertIsDisplayed()
        compose.onNodeWithText("Send").assertIsEnabled()
    }

    @Test
    fun viewTheLogShowsItsLines() {
        openSettings()
        WSLog("launcher", "a line to look for")
        tap("View the log")
        compose.onNodeWithText("a line to look for", substring = true).assertIsDisplayed()
    }
}
