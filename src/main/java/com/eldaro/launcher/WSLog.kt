/*
 * Sends each log line to Android logcat, to a queue capped at 2000 lines and, once open succeeds,
 * to an append-mode launcher.log. All state is guarded by the object's lock. The revision value
 * rises after every append or clear, so observers know to re-read lines().
 */
package com.eldaro.launcher

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Log compartido: cada linea va al logcat (tag "Eldaro"), a una cola
 * en memoria y, si está abierto, a launcher.log.
 */
object WSLog {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
     */
    private val stamp = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }
    private val lines = ArrayDeque<String>(MAX_LINES)
    private var file: FileOutputStream? = null
    private const val MAX_LINES = 2000

    private val _revision = MutableStateFlow(0L)
    /** Sube en cada cambio de las lineas. */
    val revision: StateFlow<Long> = _revision

    /** Abre launcher.log con rotación simple. */
    fun open(logsDir: File) {
        synchronized(this) {
            if (file != null) return
            logsDir.mkdirs()
            val current = File(logsDir, "launcher.log")
            // 4 shl 20 is 4 × 1,048,576 = 4,194,304 bytes. A larger existing file replaces the
            // previous backup, and a fresh log starts.
            if (current.length() > 4 shl 20) { // 4 MiB -> rotar
                File(logsDir, "launcher.previous.log").apply { delete(); current.renameTo(this) }
            }
            // If opening fails, file stays null, so a later open call tries again.
            file = try {
                FileOutputStream(current, true)
            } catch (e: Exception) {
                null
            }
        }
    }

    operator fun invoke(tag: String, message: String) {
        val line = "${stamp.get()!!.format(Date())} [$tag] $message"
        Log.i("Eldaro", "[$tag] $message")
        synchronized(this) {
            // Once 2000 lines are held, the oldest line is dropped before the new one is appended,
            // so the queue never exceeds MAX_LINES.
            if (lines.size >= MAX_LINES) lines.removeFirst()
            lines.addLast(line)
            try {
                file?.write((line + "\n").toByteArray())
            } catch (_: Exception) {}
        }
        _revision.value += 1
    }

    fun lines(): List<String> = synchronized(this) { lines.toList() }

    fun clear() {
        synchronized(this) { lines.clear() }
        _revision.value += 1
    }
}
