/*
 * Builds a problem report and posts it as JSON to the site's report endpoint. tail reads the end
 * of a log file. logs wraps the redacted launcher log tail in a header. send gathers the user's
 * text, app and device details, and optionally that log, then POSTs it on the IO dispatcher.
 * Network failures and rejections both surface as Failed, with a message meant for the user, while
 * success returns the reply's id.
 */
package com.eldaro.launcher

import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProblemReport {
    class Failed(message: String) : Exception(message)

    /** The newest `maxBytes` of [file], on whole lines so lines aren't cut in half. */
    fun tail(file: File, maxBytes: Int): String? {
        return try {
            RandomAccessFile(file, "r").use { f ->
                val start = maxOf(0L, f.length() - maxBytes)
                f.seek(start)
                val bytes = ByteArray((f.length() - start).toInt())
                f.readFully(bytes)
                var s = bytes.decodeToString()
                // When start is 0 the text already begins on a line, so nothing is trimmed; a
                // window with no newline is kept as is.
                if (start > 0) { // skip the partial first line
                    val i = s.indexOf('\n')
                    if (i >= 0) s = s.substring(i + 1)
                }
                s
            }
        } catch (e: Exception) {
            // Any failure, including a missing file, gives null, which logs() turns into an empty
            // string.
            null
        }
    }

    /** The everyday log — launcher + game agent — redacted. */
    fun logs(): String {
        // With no readable log the result is empty, so not even the header is sent.
        val everyday = tail(File(Paths.logsDir, "launcher.log"), 1_200_000) ?: return ""
        return "==== launcher.log (launcher + game agent) ====\n" +
            LogExport.redact(everyday) + "\n"
    }

    /** Sends a problem report; returns its id. */
    suspend fun send(what: String, contact: String, includeLogs: Boolean): String =
        withContext(Dispatchers.IO) {
            val prefs = Launcher.prefs.value
            val payload = JSONObject()
                .put("what", what)
                .put("contact", contact)
                .put("platform", "android")
                .put("app", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}, " +
                    "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .put("trainer", EldaroProfile.trainer.value ?: "")
                .put("server", prefs.serverMode.name.lowercase(Locale.ROOT))
            if (includeLogs) payload.put("log", logs())
            val body = payload.toString().toByteArray()

            val outcome = try {
                val conn = URL(EldaroProfile.siteURL + "/api/report").openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                // Status 400 and up carries its body on errorStream; a null stream gives an empty
                // reply.
                val reply = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.use { it.readBytes().decodeToString() } ?: ""
                conn.disconnect()
                // A reply that isn't JSON becomes an empty object, so the checks below fall to the
                // generic message instead of throwing.
                code to (try { JSONObject(reply) } catch (e: Exception) { JSONObject() })
            } catch (e: Exception) {
                throw Failed("Couldn't reach reports.example. Check your connection and try again.")
            }

            val (code, reply) = outcome
            // Success needs both HTTP 200 and ok true; otherwise the server's error text is shown
            // if it sent one.
            if (code == 200 && reply.optBoolean("ok")) {
                reply.optString("id")
            } else {
                throw Failed(reply.optString("error").ifEmpty {
                    "The website didn't take the report. Try again later."
                })
            }
        }
}
