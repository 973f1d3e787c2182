/*
 * Robolectric UI tests of the Mods page. Each test starts the app, opens the page through the Mods
 * entry and works its controls through the Compose test rule. It then checks both the JSON the
 * launcher saved and the live Launcher.mods state.
 */
package com.eldaro.launcher

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closing = TestApp.Closing()

    /**
     * This reads the saved file fresh on each call, so every assertion sees what the last tap
     * actually wrote to disk.
     */
    private fun saved() = JSONObject(File(TestApp.app.filesDir, "Eldaro/mods.json").readText())

    private fun openMods() {
        TestApp.start()
        TestApp.launch()
        compose.onNodeWithText("Mods").performClick()
    }

    @Test
    fun aSwitchWhoseRequirementIsOffSaysWhatItNeeds() {
        openMods()
        // Before the tap, no row shows a "Needs Weather" note, so the note appears only once its
        // requirement is off.
        compose.onAllNodesWithText("Needs Weather", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Weather").performScrollTo().performClick()
        compose.onNodeWithText("Needs Weather", substring = true).performScrollTo()
        assertFalse(saved().getJSONObject("mods").getBoolean("weather"))
        // The dependent mod stays switched on, as isOn shows, but counts as off while Weather is
        // off. That gap is what the note explains.
        assertFalse(Launcher.mods.value.isEffectivelyOn("weather_rain3d"))
        assertTrue(Launcher.mods.value.isOn("weather_rain3d"))
    }

    @Test
    fun theHoursPickerStoresItsHourAndResetBringsTheDefaultsBack() {
        openMods()
        compose.onNodeWithText("Starts at").performScrollTo().performClick()
        // Picking 21:00 in the hour picker stores the bare number 21.0 under values, not the text
        // label.
        compose.onNodeWithText("21:00").performScrollTo().performClick()
        assertEquals(21.0, saved().getJSONObject("values").getDouble("night_start_hour"), 0.0)
        compose.onNodeWithText("Quick Catch").performScrollTo().performClick()
        assertFalse(saved().getJSONObject("mods").getBoolean("quick_catch"))

        compose.onNodeWithText("Reset to defaults").performScrollTo().performClick()
        assertTrue(saved().getJSONObject("mods").getBoolean("quick_catch"))
        // Reset removes the hour key instead of writing the default into it. The 19:00 found next
        // is the label shown once the key is gone.
        assertFalse(saved().getJSONObject("values").has("night_start_hour"))
        compose.onNodeWithText("19:00").performScrollTo()
    }
}
