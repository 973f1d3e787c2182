package com.eldaro.launcher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Updates the hour at each minute boundary and picks a new funny line once the current one
 * no longer belongs to the hour's lines. */
internal suspend fun playScreenTicker(hour: MutableIntState, funny: MutableState<String?>, pick: () -> String) {
    // Waits until the next minute boundary; at 12.5 s past the minute it sleeps 47.5 s.
    delay(60_000L - System.currentTimeMillis() % 60_000L)
    while (true) {
        hour.intValue = currentHour()
        val line = funny.value
        // A null line stays null; a line is replaced only when the new hour's lines lack it.
        if (line != null && line !in funnyLines(hour.intValue)) {
            funny.value = pick()
        }
        delay(60_000L - System.currentTimeMillis() % 60_000L)
    }
}
