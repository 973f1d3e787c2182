/*
 * Backs up and restores the player's data as one JSON file whose files object maps relative paths
 * to Base64 contents. export collects the JSON files in the saves and research_progress folders,
 * plus three named files, and writes them to a chosen Uri. Restoring takes two steps. stage reads
 * and validates a chosen backup and stores its text in a pending file. applyPending validates that
 * pending file again, writes each entry into the data folder after copying any existing file
 * aside, and always deletes the pending file.
 */
package com.eldaro.launcher

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object ProfileBackup {
    private val DIRS = listOf("saves", "research_progress")
    private val FILES = listOf("friends.json", "trades.json", "trade_chats.json")
    private const val FORMAT = "eldaro-backup"
    /**
     * Recomputed on each access; its existence is the only sign that a restore is waiting.
     */
    private val pending: File get() = File(Paths.root, "pending-restore.wsbackup")

    fun fileName(): String =
        "Eldaro-backup-" +
            SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".wsbackup"

    /** Snapshot the player's saves into a backup file; returns the trainer count. */
    @Throws(IOException::class, JSONException::class)
    fun export(context: Context, uri: Uri): Int {
        val files = JSONObject()
        for (dir in DIRS) {
            // A missing folder makes listFiles return null and adds nothing; only direct .json
            // children are taken, keyed like saves/x.json.
            File(Paths.dataDir, dir).listFiles { f -> f.name.endsWith(".json") }
                ?.forEach { f ->
                    files.put("$dir/${f.name}",
                        Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
                }
        }
        for (name in FILES) {
            val f = File(Paths.dataDir, name)
            if (f.exists()) {
                files.put(name, Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
            }
        }
        // Only entries under saves/ count as trainers, one per file.
        val count = files.keys().asSequence().count { it.startsWith("saves/") }
        if (count == 0) throw IllegalStateException("No trainers on this phone's server yet — play once first.")
        val backup = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("game", "035")
            .put("created", SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()))
            .put("files", files)
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(backup.toString().toByteArray())
        } ?: throw IllegalStateException("Could not write the backup.")
        WSLog("backup", "exported $count trainer(s)")
        return count
    }

    /** Validate backup text; returns the files object or throws. */
    private fun check(text: String): JSONObject {
        val backup = try { JSONObject(text) } catch (e: Exception) { null }
        val files = backup?.optJSONObject("files")
        // Unparseable text gives a null backup, so bad JSON, a wrong format tag and a missing
        // files object all end in the same message.
        if (backup?.optString("format") != FORMAT || files == null) {
            throw IllegalArgumentException("That isn't a Eldaro backup.")
        }
        for (name in files.keys()) {
            val known = DIRS.any { name.startsWith("$it/") } || name in FILES
            // Each key must name a file from FILES or one file directly inside a DIRS folder, with
            // no .. in it, so saves/a/b.json is rejected and every target stays under the data
            // folder.
            if (!known || name.contains("..") || name.split('/').size > 2) {
                throw IllegalArgumentException("The backup has an unexpected file: $name")
            }
        }
        if (files.keys().asSequence().none { it.startsWith("saves/") }) {
            throw IllegalArgumentException("The backup has no trainers in it.")
        }
        return files
    }

    /** Stage a restore — applied at the next start. Returns trainer names. */
    @Throws(FileNotFoundException::class)
    fun stage(context: Context, uri: Uri): List<String> {
        val text = context.contentResolver.openInputStream(uri)?.use {
            String(it.readBytes(), Charsets.UTF_8)
        } ?: throw IllegalArgumentException("Could not read that file.")
        // Validation runs before writing, so a rejected backup never replaces one already staged.
        val files = check(text) // validate before staging
        AtomicFile.write(pending, text)
        val names = files.keys().asSequence()
            .filter { it.startsWith("saves/") }
            .map { it.removePrefix("saves/").removeSuffix(".json") }
            .sorted().toList()
        WSLog("backup", "staged a restore of ${names.size} trainer(s); applies at next start")
        return names
    }

    /** Apply a staged restore, if there is one. */
    fun applyPending() {
        if (!pending.exists()) return
        try {
            val files = check(pending.readText())
            // Seconds since the epoch give each restore its own safety folder, unless two restores
            // run in the same second.
            val stamp = System.currentTimeMillis() / 1000
            val safety = File(Paths.dataDir, "saves-before-restore-$stamp")
            var count = 0
            for (name in files.keys()) {
                val data = Base64.decode(files.getString(name), Base64.NO_WRAP)
                val dest = File(Paths.dataDir, name)
                dest.parentFile?.mkdirs()
                // Keep a safety copy of whatever was there.
                if (dest.exists()) {
                    val kept = File(safety, name)
                    kept.parentFile?.mkdirs()
                    dest.copyTo(kept, overwrite = true)
                }
                // Bytes go to a sibling .restore file that is then renamed over the target; only
                // successful renames of saves/ entries are counted.
                val tmp = File("${dest.path}.restore")
                tmp.writeBytes(data)
                if (tmp.renameTo(dest) && name.startsWith("saves/")) count++
            }
            WSLog("backup", "restored $count trainer(s) from a backup")
        } catch (e: Exception) {
            // Any failure abandons the rest of the restore, and files already written stay in
            // place.
            WSLog("backup", "staged restore skipped: ${e.message}")
        } finally {
            // Deleting in finally means each staged backup is tried once, so a bad one can't fail
            // on every start.
            pending.delete()
        }
    }
}
