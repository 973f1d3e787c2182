package com.eldaro.launcher.world

import com.eldaro.launcher.AtomicFile
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Where the world comes from, and what is on this device of it.
 *
 * A single JSON catalog lists every available world pack. A pack is a SQLite
 * database whose file is resolved against the catalog URL.
 *
 * The on-disk layout this object owns:
 * ```
 * <worldDir>/<id>.sqlite      the installed pack
 * <worldDir>/<id>.json        copy of the catalog entry it came from, so it can be told
 *                             apart from the built-in worlds without reopening the db
 * <worldDir>/<id>.sqlite.part download in progress; never the final name
 * ```
 */
object WorldPacks {

    /** URL of the last catalog loaded; pack files are resolved against it. */
    private var catalogURL: URL? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val jobs = mutableMapOf<String, Job>()

    private val _catalog = MutableStateFlow<List<WorldPack>>(emptyList())
    val catalog: StateFlow<List<WorldPack>> = _catalog

    /** A failed catalog fetch keeps the last good list; this carries the reason. */
    private val _catalogError = MutableStateFlow<String?>(null)
    val catalogError: StateFlow<String?> = _catalogError

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _installed = MutableStateFlow<Map<String, InstalledPack>>(emptyMap())
    val installed: StateFlow<Map<String, InstalledPack>> = _installed

    private val _phases = MutableStateFlow<Map<String, PackPhase>>(emptyMap())
    val phases: StateFlow<Map<String, PackPhase>> = _phases

    // These flows can be written from background threads, so they are updated
    // with compareAndSet rather than plain .value writes.
    internal fun setPhase(id: String, phase: PackPhase?) {
        // update retries its lambda if another thread changed the map in between, so the lambda
        // must have no side effects.
        _phases.update { if (phase == null) it - id else it + (id to phase) }
    }

    private val _imports = MutableStateFlow<Map<String, String>>(emptyMap())
    val imports: StateFlow<Map<String, String>> = _imports

    internal fun setImport(id: String, name: String?) {
        _imports.update { if (name == null) it - id else it + (id to name) }
    }

    /** Fetch and publish the catalog from a URL the user provided. */
    suspend fun loadCatalog(text: String) {
        val clean = text.trim()
        // Blank input clears the list and error but keeps the last catalogURL.
        if (clean.isEmpty()) { _catalog.value = emptyList(); _catalogError.value = null; return }
        val source = try { URL(clean) } catch (e: Exception) {
            _catalogError.value = "That isn't a URL."; return
        }
        _loading.value = true
        try {
            val body = withContext(Dispatchers.IO) {
                val conn = source.openConnection() as HttpURLConnection
                conn.useCaches = false; conn.connectTimeout = 15000; conn.readTimeout = 30000
                try {
                    if (conn.responseCode != 200) error("The server answered ${conn.responseCode}.")
                    conn.inputStream.readBytes().decodeToString()
                } finally { conn.disconnect() }
            }
            val packs = try {
                val array = JSONObject(body).getJSONArray("packs")
                (0 until array.length()).map { WorldPack.from(array.getJSONObject(it)) }
            } catch (e: Exception) { error("That file isn't a world catalog.") }
            _catalog.value = packs.sortedBy { it.name }
            // This is set only after a successful parse, so downloads resolve against the catalog
            // that is shown.
            catalogURL = source
            _catalogError.value = null
            WSLog("world", "catalog: ${packs.size} pack(s) from ${source.host}")
        } catch (e: Exception) {
            // Keep the catalog we already had, but say why we couldn't refresh it.
            _catalogError.value = e.message
        } finally { _loading.value = false }
    }

    /**
     * The catalog pack named after the device's country, or null when none matches.
     */
    val suggested: WorldPack?
        get() {
            val country = Locale.getDefault()
                .getDisplayCountry(Locale.US)
            return _catalog.value.firstOrNull { it.name.equals(country, ignoreCase = true) }
        }

    /** Rebuild the installed set from what is actually on disk. The disk is the truth. */
    fun rescan() {
        val found = mutableMapOf<String, InstalledPack>()
        for ((dir, bundled) in listOf(Paths.bundledWorldDir to true, Paths.worldDir to false)) {
            // A missing directory lists as null and is skipped.
            dir.listFiles { f -> f.extension == "sqlite" }?.forEach { db ->
                val id = db.nameWithoutExtension
                // The .json sidecar is the catalog entry this pack came from. Without it
                // we can still serve the pack; we just don't know its name.
                val meta = try {
                    // A missing or malformed sidecar yields null metadata rather than dropping the
                    // pack.
                    WorldPack.from(JSONObject(File(dir, "$id.json").readText()))
                } catch (e: Exception) { null }
                // Built-in packs are keyed with a "bundled:" prefix, so a downloaded pack with the
                // same id gets its own entry. status() looks up the bare id, so it only ever
                // matches downloaded packs.
                found[if (bundled) "bundled:$id" else id] = InstalledPack(
                    id = id,
                    name = meta?.name ?: if (bundled) "Built-in world" else id,
                    sha256 = meta?.sha256,
                    bytes = db.length(),
                    bundled = bundled,
                )
            }
        }
        _installed.value = found
    }

    fun status(pack: WorldPack): PackStatus {
        val local = _installed.value[pack.id] ?: return PackStatus.NOT_INSTALLED
        // A pack without a readable sidecar has a null checksum, so it reports UPDATE_AVAILABLE
        // against any catalog checksum. This comparison is case-sensitive, unlike the check after
        // download.
        return if (local.sha256 == pack.sha256) PackStatus.UP_TO_DATE else PackStatus.UPDATE_AVAILABLE
    }

    val bundledPacks: List<InstalledPack>
        get() = _installed.value.values.filter { it.bundled }.sortedBy { it.name }

    /** Installed packs the current catalog does not know about. */
    val orphans: List<InstalledPack>
        get() {
            val known = _catalog.value.map { it.id }.toSet()
            // Built-in packs are never orphans.
            return _installed.value.values
                .filter { !it.bundled && it.id !in known }
                .sortedBy { it.name }
        }

    /** Download a pack, verify its checksum, and only then let it be used. */
    fun download(pack: WorldPack) {
        // There is at most one running download per id, counting a cancelled one until its cleanup
        // ends. jobs is only touched on the main thread this scope uses.
        if (jobs[pack.id]?.isCompleted == false) return
        val base = catalogURL ?: run {
            setPhase(pack.id, PackPhase.Failed("Load the catalog first.")); return@download
        }
        // Relative file names resolve against the catalog URL. An absolute URL in the entry is
        // used as it is.
        val source = URL(base, pack.file)
        Paths.worldDir.mkdirs()
        val partial = File(Paths.worldDir, "${pack.id}.sqlite.part")
        val dest = File(Paths.worldDir, "${pack.id}.sqlite")
        val sidecar = File(Paths.worldDir, "${pack.id}.json")
        // The id comes from the catalog, so it can hold separators or ".." that would point
        // outside the world directory.
        if (!inWorldDir(partial) || !inWorldDir(dest) || !inWorldDir(sidecar)) {
            setPhase(pack.id, PackPhase.Failed("That pack has an invalid id.")); return
        }
        setPhase(pack.id, PackPhase.Downloading(0f))
        WSLog("world", "downloading ${pack.name} (${pack.bytes} bytes) from ${source.host}")

        jobs[pack.id] = scope.launch {
            try {
                // Network and disk work stay off the main thread this scope runs on.
                withContext(Dispatchers.IO) {
                    fetch(source, partial) { f -> setPhase(pack.id, PackPhase.Downloading(f)) }
                }

                setPhase(pack.id, PackPhase.Verifying)
                withContext(Dispatchers.IO) {
                    val digest = sha256(partial)
                    if (!digest.equals(pack.sha256, ignoreCase = true)) {
                        // The bad file is dropped at once, so the next attempt starts from an
                        // empty file.
                        partial.delete()
                        error("The download was damaged (checksum mismatch). Try again.")
                    }

                    // The old pack is deleted first because File.renameTo may fail when the target
                    // exists. The sidecar is written only after the rename, so a failure in
                    // between leaves a pack that rescan lists under its bare id.
                    dest.delete()
                    if (!partial.renameTo(dest)) error("Could not move the pack into place.")
                    AtomicFile.write(sidecar, pack.toJson().toString())
                }

                setPhase(pack.id, null)
                WSLog("world", "installed ${pack.name}: ${pack.forts} stops and gyms")
            } catch (e: CancellationException) {
                partial.delete(); setPhase(pack.id, null)
            } catch (e: Exception) {
                partial.delete()
                setPhase(pack.id, PackPhase.Failed(e.message ?: "Download failed."))
                WSLog("world", "${pack.name} failed: ${e.message}")
            } finally {
                jobs.remove(pack.id)
                // This runs after every outcome, so installed always matches the disk, including a
                // half-replaced pack.
                rescan()
            }
        }
    }

    fun cancel(id: String) {
        jobs[id]?.cancel()
        // The same id may belong to a running OSM import, so that is stopped too.
        OSMImport.cancel(id)
    }

    fun remove(id: String) {
        val db = File(Paths.worldDir, "$id.sqlite")
        val meta = File(Paths.worldDir, "$id.json")
        if (!inWorldDir(db) || !inWorldDir(meta)) return
        db.delete()
        meta.delete()
        WSLog("world", "removed $id")
        rescan()
    }

    /**
     * Forget a pack's transient UI records (its shown phase and import label). A no-op
     * while its download or import is still running, so this is safe to call for any
     * id at any time, but it never clears progress from an active in-flight task.
     */
    fun clearImport(id: String) {
        // A running download or import keeps its phase and label.
        if (jobs[id]?.isActive == true) return
        if (OSMImport.isRunning(id)) return
        setPhase(id, null)
        setImport(id, null)
    }

    /** Stream a URL to a file, reporting progress as a fraction of the total bytes. */
    internal suspend fun fetch(source: URL, dest: File, userAgent: String? = null, progress: (Float) -> Unit) {
        val conn = source.openConnection() as HttpURLConnection
        conn.connectTimeout = 20000; conn.readTimeout = 60000
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent)
        try {
            if (conn.responseCode != 200) error("The server answered ${conn.responseCode}.")
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(1 shl 18)
                    var done = 0L; var lastPercent = -1
                    while (true) {
                        // Checked every chunk so a cancelled job stops reading; the
                        // caller discards the partial file.
                        if (!coroutineContext.isActive) throw CancellationException()
                        val read = input.read(buffer); if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // An unknown length (-1) means no progress is reported until the download
                        // ends.
                        if (total > 0) {
                            // Progress is reported only when the whole percent changes, at most
                            // about 101 times. For example, 1,000,000 bytes read in 262,144-byte
                            // chunks reports about 26%, 52%, 78% and 100%.
                            val percent = (done * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(done.toFloat() / total)
                            }
                        }
                    }
                }
            }
        } finally { conn.disconnect() }
    }

    /** Whether a file resolves to a location inside the world directory. */
    private fun inWorldDir(file: File): Boolean {
        val base = Paths.worldDir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        // Path.startsWith compares whole name components, so a sibling such as "<worldDir>2" does
        // not count as inside. Canonical paths resolve ".." and separators in an id first. The
        // directory itself is rejected too.
        return target != base && target.startsWith(base)
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // The result is 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
