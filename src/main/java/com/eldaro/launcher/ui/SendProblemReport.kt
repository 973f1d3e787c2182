package com.eldaro.launcher.ui

import androidx.compose.runtime.MutableState

import com.eldaro.launcher.ProblemReport
import com.eldaro.launcher.WSLog

/**
 * Sends the problem report and stores either the returned id or the
 * failure message; `sending` is cleared however the attempt ends.
 */
internal suspend fun sendProblemReport(
    what: MutableState<String>,
    contact: MutableState<String>,
    includeLogs: MutableState<Boolean>,
    sentId: MutableState<String?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Only ProblemReport.Failed is caught. Any other exception propagates, but finally still
    // clears sending.
    try {
        // Fields are trimmed first, so whitespace-only input is sent as an empty string.
        val id = ProblemReport.send(
            what.value.trim(),
            contact.value.trim(),
            includeLogs.value,
        )
        WSLog("launcher", "problem report $id sent")
        sentId.value = id
    } catch (report: ProblemReport.Failed) {
        error.value = report.message
    } finally {
        sending.value = false
    }
}
