package com.eldaro.launcher

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/** The logs as they leave the phone: locations rounded to about 10 km, passwords masked. */
object LogExport {
    /** "lat": 48.85837, lng=2.29448 and the like. */
    private val coordinate = Regex("""(?i)\b(lat|lng|lon|latitude|longitude)("?\s*[:=]\s*)(-?\d{1,3}\.\d+)""")
    /** A bare pair such as 48.85837, 2.29448, or longitude first as GeoJSON writes it. */
    private val pair = Regex("""(?<![\d.])(-?\d{1,3}\.\d{2,})(\s*,\s*)(-?\d{1,3}\.\d{2,})(?![\d.])""")
    /** A quoted password is masked up to its closing quote. */
    private val password = Regex("""(?i)\b(pass(?:word)?|passwd|pwd)("?\s*[:=]\s*"?)((?<=")[^"]+|[^\s"&,;}]+)""")

    /** One decimal of a degree is about 11 km. */
    private fun round(degrees: String) = String.format(Locale.US, "%.1f", degrees.toDouble())

    fun redact(text: String): String = text
        .replace(password) { it.groupValues[1] + it.groupValues[2] + "********" }
        .replace(coordinate) { it.groupValues[1] + it.groupValues[2] + round(it.groupValues[3]) }
        .replace(pair) { round(it.groupValues[1]) + it.groupValues[2] + round(it.groupValues[3]) }

    /** A share sheet with a redacted copy of the logs; null while there is no launcher.log. */
    fun shareIntent(context: Context): Intent? {
        val current = File(Paths.logsDir, "launcher.log")
        if (!current.exists()) return null
        val text = listOf(File(Paths.logsDir, "launcher.previous.log"), current)
            .filter { it.exists() }
            .joinToString("") { "==== ${it.name} ====\n" + redact(it.readText()) }
        val copy = File(context.cacheDir, "log-export/eldaro-log.txt")
        AtomicFile.write(copy, text)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", copy)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Eldaro log")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, "Share the log")
    }
}
