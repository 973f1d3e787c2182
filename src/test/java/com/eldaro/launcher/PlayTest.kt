/*
 * Robolectric UI tests of the Play tab and the game install flow. Each test starts the app,
 * optionally installs a fake game, launches the activity and taps buttons. It then checks the
 * intents the app started, the saved launch count and the launcher's observable state. Install
 * tests wait until GameInstaller reports Waiting and then send Android's answer through the
 * receiver that InstallSessionShadow kept at commit.
 */
package com.eldaro.launcher

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.eldaro.launcher.game.GameInstaller
import com.eldaro.launcher.game.GameInstaller.InstallPhase
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()
    @get:Rule val temp = TemporaryFolder()

    /**
     * The Button role has to match too, so text that also appears as a label or note elsewhere on
     * the screen is not picked by mistake.
     */
    private fun button(text: String) =
        compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    private fun savedLaunchCount() =
        JSONObject(File(TestApp.app.filesDir, "Eldaro/launcher.json").readText()).getInt("launchCount")

    /**
     * This only works after a session has been committed, since that is what sets statusReceiver.
     * Callers therefore wait for InstallPhase.Waiting first.
     */
    private fun androidAnswers(status: Int) = InstallSessionShadow.statusReceiver.sendIntent(
        TestApp.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)

    @Test
    fun playLaunchesTheInstalledGame() {
        TestApp.start()
        TestApp.installGame()
        TestApp.launch()
        button("Play").performClick()
        // Exactly one intent was started, and it targets the game's package.
        assertEquals(listOf(GameInstaller.PACKAGE), TestApp.started().map { it.component?.packageName })
        assertNull(Launcher.launchError.value)
    }

    @Test
    fun aGameThatCannotBeStartedSaysWhy() {
        TestApp.start()
        TestApp.installGame(launchable = false)
        TestApp.launch()
        button("Play").performClick()
        // A game that is installed but cannot be launched produces the same not-installed message.
        compose.onNodeWithText("Pokémon GO isn't installed. Install it from the Play tab.").assertIsDisplayed()
    }

    @Test
    fun anOlderInstalledBuildIsUpdatedFromTheBundledOne() {
        TestApp.start()
        TestApp.installGame(stamp = "older")
        TestApp.launch()
        // Both sides show 0.35.0, yet the update is offered, so an older build is told apart by
        // more than the version name.
        compose.onNodeWithText("Installed: 0.35.0 · In this launcher: 0.35.0").performScrollTo()
        // Without Android's "install unknown apps" grant the button opens that setting.
        button("Update the game").performClick()
        // The first tap only opens the unknown-sources settings page. No install session starts
        // until the shadow grants the permission.
        assertEquals(listOf(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), TestApp.started().map { it.action })
        shadowOf(TestApp.app.packageManager).setCanRequestPackageInstalls(true)
        button("Update the game").performClick()
        TestApp.waitFor("the install session") { GameInstaller.phase.value == InstallPhase.Waiting }
        compose.onNodeWithText("Waiting for Android's install prompt…").assertIsDisplayed()
    }

    @Test
    fun theCountdownRunsFromTheSecondStartAndStayingTakesTheCountBack() {
        // A saved launchCount of 1 makes this the second start, which is when the 10-second
        // countdown appears.
        TestApp.start(TestApp.quiet().copy(autoLaunch = true, autoLaunchDelay = 10.0, launchCount = 1))
        TestApp.installGame()
        TestApp.launch()
        compose.onNodeWithText("Stay in the launcher").performClick()
        compose.onAllNodesWithText("Stay in the launcher").assertCountEquals(0)
        assertNull(Launcher.countdown.value)
        // The start raised the count to 2, and choosing to stay brought it back to 1. No intent
        // was started, so the game was never launched.
        assertEquals(1, savedLaunchCount())
        assertEquals(emptyList<Intent>(), TestApp.started())
    }

    @Test
    fun noCountdownWithAutoLaunchOff() {
        TestApp.start(TestApp.quiet().copy(autoLaunch = false, launchCount = 1))
        TestApp.installGame()
        TestApp.launch()
        button("Play").assertIsDisplayed()
        compose.onAllNodesWithText("Stay in the launcher").assertCountEquals(0)
        assertNull(Launcher.countdown.value)
        // With auto-launch off, the start still counts: 1 becomes 2 and nothing takes it back.
        assertEquals(2, savedLaunchCount())
    }

    @Test
    fun installsTheBundledGameAndOffersUninstallOnAConflict() {
        TestApp.start()
        shadowOf(TestApp.app.packageManager).setCanRequestPackageInstalls(true)
        TestApp.launch()
        button("Install the game").performClick()
        TestApp.waitFor("the install session") { GameInstaller.phase.value == InstallPhase.Waiting }
        androidAnswers(PackageInstaller.STATUS_SUCCESS)
        compose.onNodeWithText("The game is installed.").assertIsDisplayed()

        // Android refuses an update signed with another key.
        button("Install the game").performClick()
        TestApp.waitFor("the install session") { GameInstaller.phase.value == InstallPhase.Waiting }
        // A conflict answer offers to uninstall. The Dismiss that follows clears the offer and
        // resets the installer phase to null.
        androidAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT)
        compose.onNodeWithText("Uninstall it").performClick()
        assertEquals(listOf(Intent.ACTION_DELETE), TestApp.started().map { it.action })
        compose.onNodeWithText("Dismiss").performClick()
        compose.onAllNodesWithText("Uninstall it").assertCountEquals(0)
        assertNull(GameInstaller.phase.value)
    }

    @Test
    fun newsIsMarkedNewUntilTheListIsReadAndAfterARestart() {
        val data = temp.newFolder()
        // The two items carry at values of 2000 and 1000, and both count toward the "2 NEW" badge
        // until the list is read.
        File(data, "news.json").writeText("""{"items": [
            {"title": "Johto is open", "body": "Gen 2 spawns.", "at": 2000, "link": null},
            {"title": "Winter event", "body": "Ice types.", "at": 1000, "link": null}]}""")
        StandInSite(data).use { site ->
            TestApp.start(TestApp.quiet().copy(profileSiteURL = site.url))
            val scenario = TestApp.launch()
            compose.waitUntil(10_000) { EldaroNews.items.value.size == 2 }
            compose.onNodeWithText("2 NEW").performScrollTo().performClick()
            compose.onNodeWithText("Done").performClick()
            compose.onAllNodesWithText("NEW", substring = true).assertCountEquals(0)

            // After the restart there is still no NEW mark, so the read state survives in saved
            // data and not only in memory.
            TestApp.restart(scenario)
            compose.waitUntil(10_000) { EldaroNews.items.value.size == 2 }
            compose.onNodeWithText("Johto is open").performScrollTo().assertIsDisplayed()
            compose.onAllNodesWithText("NEW", substring = true).assertCountEquals(0)
        }
    }
}
