package com.eldaro.launcher.server

import android.content.Context
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Installs the Eldaro server onto internal storage and keeps it current.
 *
 * The server bundle ships as an asset folder of its own, announced by a
 * `MANIFEST.txt` that names every file with its size and, where known, its
 * SHA-1 and mtime; [ensure] reads it and copies only what changed.
 */
object ServerAssets {

    private const val ASSET_ROOT = "PythonServer"

    /** Ledger of the installed files, used to reuse unchanged ones on the next unpack. */
    private const val INSTALLED = ".installed"

    /**
     * One step of unpacking, for the splash -- a fraction in [0,1] and a
     * human-readable label. Null while nothing is happening.
     */
    data class Progress(val fraction: Float, val label: String)

    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress

    /** Present while a Python start is in progress; found at launch, it means the last start never finished. */
    private val runtimeStarting get() = File(Paths.root, ".python-starting")

    /** SHA-1 of Chaquopy's build.json that the extracted Python runtime belongs to. */
    private val runtimeStamp get() = File(Paths.root, ".python-runtime")

    @Suppress("DEPRECATION")
    private fun stampFor(context: Context): String {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${pi.versionCode}:${pi.lastUpdateTime}"
    }

    /**
     * True when the bundle on disk was installed by this APK -- judged by the package's version code
     * and last update time together.
     */
    fun isCurrent(context: Context): Boolean {
        val stamp = File(Paths.pythonServerDir, ".stamp")
        return stamp.exists() &&
            stamp.readText() == stampFor(context) &&
            File(Paths.pythonServerDir, "server.py").exists()
    }

    /** True when this APK actually carries the server bundle. */
    fun isBundled(context: Context): Boolean =
        try {
            context.assets.open("$ASSET_ROOT/MANIFEST.txt").close()
            true
        } catch (e: Exception) {
            false
        }

    private fun sha1(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Clear Chaquopy's extracted Python runtime so that the next start extracts it afresh. That happens when
     * Chaquopy's build.json differs from the one the runtime was last extracted for, or when the last Python
     * start never finished.
     */
    fun resetPythonRuntimeIfStale(context: Context) {
        val asset = context.assets.open("chaquopy/build.json").use { sha1(it) }
        val interrupted = runtimeStarting.exists()
        val changed = !runtimeStamp.exists() || runtimeStamp.readText() != asset
        if (!interrupted && !changed) return
        WSLog("server",
            if (interrupted) "the last Python start never finished -- re-extracting the runtime"
            else "the Python runtime changed -- re-extracting it")
        File(context.filesDir, "chaquopy").deleteRecursively()
        File(context.cacheDir, "chaquopy").deleteRecursively()
        context.getSharedPreferences("chaquopy", Context.MODE_PRIVATE).edit().clear().commit()
        runtimeStamp.writeText(asset)
    }

    /** Mark a Python start as in progress, or clear the mark once it is over. */
    fun pythonStarting(starting: Boolean) {
        if (starting) runtimeStarting.writeText("") else runtimeStarting.delete()
    }

    /**
     * Make server/ on internal storage match this APK, unpacking into a
     * staging directory and renaming it into place so a crash mid-copy never
     * leaves a half-tree that looks installed. Progress is in [progress].
     * Returns true when the bundle is present and current.
     */
    @Synchronized
    fun ensure(context: Context): Boolean {
        if (isCurrent(context)) return true
        if (!isBundled(context)) {
            WSLog("server", "no server in this APK -- run tools/stage_server.sh before building")
            return false
        }

        val entries = context.assets.open("$ASSET_ROOT/MANIFEST.txt")
            .bufferedReader().readLines()
            .mapNotNull { parseEntry(it) }
        val total = entries.sumOf { it.size }.coerceAtLeast(1L)
        val installed = readInstalled()   // what the current install recorded

        val staging = File(Paths.root, "PythonServer.new")
        staging.deleteRecursively()
        staging.mkdirs()

        WSLog("server", "unpacking the server: ${entries.size} files, ${total / 1048576} MB")

        val buffer = ByteArray(256 * 1024)
        var done = 0L
        var copied = 0L
        val ledger = StringBuilder()
        var lastPercent = -1
        try {
            for (entry in entries) {
                val out = File(staging, entry.rel)
                out.parentFile?.mkdirs()
                // An unchanged file is moved over from the current install
                // instead of being copied out of the APK again.
                val reused = reuse(entry, installed[entry.rel], out)
                if (!reused) {
                    context.assets.open("$ASSET_ROOT/${entry.rel}").use { input ->
                        out.outputStream().use { fileOut ->
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                fileOut.write(buffer, 0, n)
                            }
                        }
                    }
                    copied += entry.size
                }
                if (entry.sha1 != null) {
                    // Record the file as it now sits on disk, so the next
                    // unpack can tell whether it is still unchanged.
                    ledger.append("${entry.size} ${entry.sha1} ${out.lastModified()} ${entry.rel}\n")
                }
                done += entry.size
                val percent = (done * 100 / total).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    _progress.value = Progress(done.toFloat() / total, "Unpacking the server… $percent%")
                }
            }

            File(staging, INSTALLED).writeText(ledger.toString())

            // Swap it in: the bundle is replaced whole.
            val old = File(Paths.root, "PythonServer.old")
            old.deleteRecursively()
            Paths.pythonServerDir.renameTo(old)
            check(staging.renameTo(Paths.pythonServerDir)) { "could not move the server into place" }
            old.deleteRecursively()

            File(Paths.pythonServerDir, ".stamp").writeText(stampFor(context))
            WSLog("server", "server unpacked: ${copied / 1048576} MB copied, ${(total - copied) / 1048576} MB unchanged and kept")
            return true
        } catch (e: Exception) {
            WSLog("server", "unpacking failed: ${e.message}")
            staging.deleteRecursively()
            return false
        } finally {
            _progress.value = null
        }
    }

    /* Entry format: `<size> <sha1> <mtime-ms> <rel>`, `<size> <sha1> <rel>`,
     * or `<size> <rel>` for files without a checksum. The path comes last so
     * that it may contain spaces. */
    private fun parseEntry(line: String): Entry? {
        val f = line.split(' ', limit = 4)
        val size = f.getOrNull(0)?.toLongOrNull() ?: return null
        if (f.size >= 3 && f[1].length == 40 && f[1].all { it in "0123456789abcdef" }) {
            val mtime = if (f.size == 4) f[2].toLongOrNull() else null
            return Entry(size, f[1], mtime ?: 0L, if (mtime != null) f[3]
                else line.split(' ', limit = 3)[2])
        }
        val removed = line.substringAfter(' ')
        return if (removed.isEmpty()) null
        else Entry(size, null, 0L, removed)   // an entry without a checksum
    }

    /** The entries recorded by the current install, keyed by path; empty when there are none. */
    private fun readInstalled(): Map<String, Entry> = try {
        File(Paths.pythonServerDir, INSTALLED).readLines()
            .mapNotNull { parseEntry(it) }.associateBy { it.rel }
    } catch (_: Exception) { emptyMap() }

    /**
     * Move an identical file from the existing install into [out] instead of
     * reading it out of the APK again. The file counts as identical when the
     * ledger recorded the same SHA-1 and it still has the recorded size and mtime.
     */
    private fun reuse(entry: Entry, was: Entry?, out: File): Boolean {
        if (entry.sha1 == null || was == null || was.sha1 != entry.sha1) return false
        val existing = File(Paths.pythonServerDir, entry.rel)
        if (existing.length() != entry.size || existing.lastModified() != was.mtime) return false
        return existing.renameTo(out)
    }

    private class Entry(val size: Long, val sha1: String?, val mtime: Long, val rel: String)
}
