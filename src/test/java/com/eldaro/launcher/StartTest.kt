/*
 * Runs the launcher once under Robolectric from a fresh start and checks that start-up leaves
 * mods.json and a launcher.json counting one launch under filesDir/Eldaro. It then walks the
 * screen by the text it shows: into a help page and back, across the Mods, Server and Settings
 * tabs, and into World Data. It leaves World Data twice, once with the on-screen Back button and
 * once with the activity's back dispatcher.
 */
package com.eldaro.launcher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()

    @Test
    fun startsSavesItsFilesAndSwitchesTabsAndGoesBack() {
        TestApp.start()
        val scenario = TestApp.launch()
        val dir = File(TestApp.app.filesDir, "Eldaro")
        assertTrue(File(dir, "mods.json").exists())
        // After one start and one launch, the saved launchCount is exactly 1.
        assertEquals(1, JSONObject(File(dir, "launcher.json").readText()).getInt("launchCount"))

        compose.onNodeWithText("How to use it").performScrollTo().performClick()
        compose.onNodeWithText("Installing it").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        // The help entry can be scrolled to again, so Back returned to the main list.
        compose.onNodeWithText("How to use it").performScrollTo()
        compose.onNodeWithText("Mods").performClick()
        compose.onNodeWithText("Gameplay").assertIsDisplayed()
        compose.onNodeWithText("Server").performClick()
        compose.onNodeWithText("Where the server runs").assertIsDisplayed()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Launching").assertIsDisplayed()

        compose.onNodeWithText("World Data").performScrollTo().performClick()
        compose.onNodeWithText("Catalog").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Launching").assertIsDisplayed()

        // The system back walks the tab's stack too.
        compose.onNodeWithText("World Data").performScrollTo().performClick()
        compose.onNodeWithText("Catalog").assertIsDisplayed()
        // onActivity runs the block on the main thread, where the back dispatcher is called.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Launching").assertIsDisplayed()
    }
}
