/*
 * Turns an OpenStreetMap PBF extract into a list of named places and park polygons and hands them
 * to PackWriter. It also runs the download-or-pick-then-convert jobs, which report their state
 * through WorldPacks. forEachBlock frames the file and decodeBlob inflates each block, then
 * parseBlock and the PB reader decode the protobuf by hand. Extractor reads the file twice: the
 * first pass keeps tagged nodes as places and tagged ways as node-id lists, and the second fills a
 * LongMap with packed coordinates for only the nodes those ways use. Each way then becomes a place
 * at the mean of its nodes, and closed park ways also become Park shapes; the running map, keyed
 * by pack id, pairs each job with a cancel flag that the streaming loops poll.
 */
package com.eldaro.launcher.world

import android.content.Context
import android.net.Uri
import com.eldaro.launcher.Paths
import com.eldaro.launcher.WSLog
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a world pack from an OpenStreetMap `.osm.pbf` extract, either
 * downloaded from a URL or picked from the device.
 *
 * Tagged nodes become places directly. Tagged ways are kept with their
 * node ids and resolved against a second pass over the same file.
 * Progress is reported as [PackPhase]s on the pack's row.
 */
object OSMImport {

    // ---------- model ----------

    /** One discovered place. */
    data class Fort(
        val id: String,
        val lat: Double,
        val lng: Double,
        val gym: Boolean,
        val name: String,
    )

    /** Outcome of a conversion: places kept, how many of them are gyms,
     * and how many tagged features were seen. */
    data class Summary(val forts: Int, val gyms: Int, val scanned: Int)

    /** Raised when the input is not a readable OSM PBF. */
    class Failure(message: String) : Exception(message)

    /** Raised when the user cancels the import. */
    class Cancelled : Exception("cancelled")

    // ---------- classification ----------

    val KEYS = listOf(
        "amenity", "shop", "tourism", "leisure",
        "historic", "office", "craft", "club",
        "",
    )

    /** Tag values that are junk rather than destinations. */
    private val BLOCK: Set<String> = setOf(
        "parking", "parking_space", "parking_entrance", "bench", "waste_basket",
        "recycling", "bicycle_parking", "vending_machine", "drinking_water",
        "toilets", "fountain", "grit_bin", "hunting_stand", "shelter", "street_lamp",
        "clock", "telephone", "post_box", "", "",
        "motorcycle_parking", "charging_station",
    )

    /** Tag values that always make a place a gym. */
    private val LANDMARK: Set<String> = setOf(
        "stadium", "townhall", "park", "monument", "memorial", "museum",
        "castle", "attraction", "sports_centre", "recreation_ground",
    )

    /** One in this many other places becomes a gym. */
    private const val GYM_EVERY = 6

    /** `leisure` values that make a closed way a park. */
    val PARK_VALUES: Set<String> =
        setOf("park", "garden", "nature_reserve", "recreation_ground", "common")

    /** Park polygons from the most recent extraction on this thread, so concurrent imports keep their own. */
    private val lastParks = ThreadLocal<List<Park>>()

    /** Whether [oid] is kept as a place, and if so whether it is a gym
     * and the name to show. Nameless places and blocked values are
     * dropped. */
    fun classify(oid: String, rawName: String?, values: List<String>): Pair<Boolean, String>? {
        // A null or blank name drops the element before any value is looked at, so unnamed
        // features never become places.
        val name = (rawName ?: "").trim()
        if (name.isEmpty()) return null
        // Empty values are removed and duplicates collapse, so one blocked value rejects the
        // element even when its other keys look useful.
        val vals = values.filter { it.isNotEmpty() }.toSet()
        if (vals.any { it in BLOCK }) return null
        // Landmark values always make a gym. Other places are picked by hashing the id, so the
        // same element gets the same answer on every import, about one in GYM_EVERY of them.
        val gym = if (vals.any { it in LANDMARK }) true else md5Mod(oid, GYM_EVERY) == 0
        // At most 40 code points of the name are kept.
        val codePoints = name.codePoints().limit(40L).toArray()
        // Rebuilding from code points keeps surrogate pairs together, so the cut never splits a
        // character outside the basic plane.
        return gym to String(codePoints, 0, codePoints.size)
    }

    /** The digest of [s], read as a big-endian integer, mod [m]. */
    fun md5Mod(s: String, m: Int): Int {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        var h = 0
        // Reducing after each byte keeps h below m, so the 128-bit value is never held whole; e.g.
        // bytes 0x01, 0x02 with m = 6 give h = 1, then (256 + 2) % 6 = 0, the same as 258 mod 6.
        for (b in d) h = (h * 256 + (b.toInt() and 0xFF)) % m
        return h
    }

    // =====================================================================
    // extraction: a .osm.pbf becomes a list of Forts
    // =====================================================================

    /** Converts a PBF source into a pack written to [out]. */
    fun convert(
        open: () -> Pair<InputStream, Long>,
        out: File,
        name: String,
        region: String,
        progress: (Float, String) -> Unit,
        isCancelled: () -> Boolean,
    ): Summary {
        // Both passes run here, and extract also stores the park polygons in the thread-local that
        // is read back below.
        val (forts, scanned) = extract(open, progress, isCancelled)
        // Extraction reports up to 0.95, so the writing step takes the last stretch of the bar.
        progress(0.97f, "Writing the pack…")
        // lastParks was set by extract just above on this same thread; the empty fallback covers a
        // thread that never extracted.
        PackWriter.write(forts, out, name, region, lastParks.get() ?: emptyList())
        // The gym count comes from the kept places, while scanned counts every element carrying
        // one of KEYS, kept or not.
        return Summary(forts.size, forts.count { it.gym }, scanned)
    }

    /** Two streaming passes: the first collects tagged nodes and ways,
     * the second looks up the coordinates of the nodes the ways use. */
    internal fun extract(
        open: () -> Pair<InputStream, Long>,
        progress: (Float, String) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): Pair<List<Fort>, Int> {
        // A fresh Extractor per call keeps all pass state local to this import.
        val x = Extractor()
        x.run(open, progress, isCancelled)
        // Parks go to the thread-local because the return value carries only places and the
        // scanned count.
        lastParks.set(x.parks)
        return x.forts to x.scanned
    }

    /**
     * A tagged way waiting for node coordinates from the second pass; refs are absolute node ids
     * in way order, and park marks a closed way whose leisure value is in PARK_VALUES.
     */
    private class PendingWay(
        val oid: String,
        val gym: Boolean,
        val name: String,
        val refs: LongArray,
        val park: Boolean = false,
    )

    /** A park polygon reduced to its centre, area and the S2 cells it
     * covers. */
    class Park(
        val id: Long,
        val name: String,
        val lat: Double,
        val lng: Double,
        val area: Double,
        val level: Int,
        val cells: LongArray,
    ) {
        companion object {
            /**
             * Builds a Park from a ring's latitudes and longitudes, or returns null for fewer than
             * four points or an area outside 5,000 m² up to 400 km². Degrees become metres with
             * 110,540 m per degree of latitude and 111,320 m times the cosine of the mean
             * latitude, floored at 0.2, per degree of longitude. The area is the shoelace sum, and
             * cells come from sampling a grid over the bounding box and keeping points inside the
             * ring.
             */
            fun make(id: Long, name: String, la: DoubleArray, lo: DoubleArray): Park? {
                val n = la.size
                // A closed ring repeats its first point, so four points is the smallest closed
                // triangle.
                if (n < 4) return null
                val m = 110_540.0
                // The 0.2 floor stops the longitude scale collapsing near the poles, where the
                // cosine tends to zero.
                val mx = 111_320.0 * maxOf(0.2, cos(Math.toRadians(la.average())))
                var s = 0.0
                // The sum relies on the last point repeating the first, which closes the ring
                // without a wrap-around term.
                for (i in 0 until n - 1)
                    s += lo[i] * mx * (la[i + 1] * m) - lo[i + 1] * mx * (la[i] * m)
                // The signed sum is twice the area, with its sign set by winding direction, hence
                // the absolute value and halving.
                val area = abs(s) / 2.0
                if (area < 5_000.0 || area >= 4.0e8) return null

                // Even-odd ray test with p as latitude and q as longitude. Each edge whose
                // latitude span straddles p and whose crossing lies east of q flips c, so an odd
                // number of crossings means inside.
                fun inside(p: Double, q: Double): Boolean {
                    var c = false
                    var j = n - 1
                    for (i in 0 until n) {
                        // The straddle check also guarantees la[j] != la[i], so the division below
                        // never divides by zero.
                        if ((la[i] > p) != (la[j] > p) &&
                            q < (lo[j] - lo[i]) * (p - la[i]) / (la[j] - la[i]) + lo[i]
                        ) c = !c
                        j = i
                    }
                    return c
                }

                val la0 = la.min(); val la1 = la.max()
                val ln0 = lo.min(); val ln1 = lo.max()
                // Parks over 2 km² use the coarser level-15 cells, and smaller ones use level 17.
                val level = if (area > 2_000_000.0) 15 else 17
                var stepM = if (level == 17) 30.0 else 120.0
                val estimated = ((la1 - la0) * m / stepM) * ((ln1 - ln0) * mx / stepM)
                // Caps the sample grid at about 40,000 points by stretching the step; e.g. a
                // level-15 box of 250 by 250 samples (62,500) gets 120 m × 1.25 = 150 m, giving
                // 200 by 200 = 40,000.
                if (estimated > 40_000.0) stepM *= sqrt(estimated / 40_000.0)
                val dLat = stepM / m
                val dLng = stepM / mx
                val cells = HashSet<Long>()
                // Sampling starts half a step in from the box edge, so each sample sits at the
                // centre of its grid square.
                var p = la0 + dLat / 2.0
                while (p < la1) {
                    var q = ln0 + dLng / 2.0
                    while (q < ln1) {
                        // The set deduplicates, since many samples fall into the same S2 cell.
                        if (inside(p, q)) cells.add(S2Cell.id(p, q, level))
                        q += dLng
                    }
                    p += dLat
                }
                val centerLa = (la0 + la1) / 2.0
                val centerLn = (ln0 + ln1) / 2.0
                // A thin ring can slip between samples, so the bounding-box centre's cell keeps
                // every park at least one cell.
                if (cells.isEmpty()) cells.add(S2Cell.id(centerLa, centerLn, level))
                // The stored centre is the bounding-box midpoint rounded to 7 decimals, not the
                // polygon centroid.
                return Park(
                    id, name,
                    Math.round(centerLa * 1e7) / 1e7,
                    Math.round(centerLn * 1e7) / 1e7,
                    area, level, cells.toLongArray(),
                )
            }
        }
    }

    /**
     * Holds the state of one two-pass extraction. After run, forts, parks and scanned hold the
     * results and ways is cleared.
     */
    private class Extractor {
        val forts = ArrayList<Fort>()
        val parks = ArrayList<Park>()
        val ways = ArrayList<PendingWay>()
        /**
         * needed serves as a set of node ids referenced by pending ways, with every value 0.
         * located maps those ids to packed coordinates: latitude in the high 32 bits and longitude
         * in the low 32, both in 1e-7 degree units.
         */
        var needed = LongMap()
        var located = LongMap()
        /**
         * Set from the header's optional features; it lets the second pass stop at the first way
         * block.
         */
        var sortedByType = false
        /**
         * Counts elements carrying one of KEYS, including relations and places later dropped.
         */
        var scanned = 0

        fun run(
            open: () -> Pair<InputStream, Long>,
            progress: (Float, String) -> Unit,
            isCancelled: () -> Boolean,
        ) {
            var sawData = false
            var lastProgress = -1f
            // open is called once per pass and must return a stream from the start each time; the
            // Long is the total size, 0 or less when unknown.
            val (firstStream, totalBytes) = open()
            // The floor of 1 keeps the division defined; p stays 0 when the size is unknown.
            val totalF = totalBytes.coerceAtLeast(1L).toFloat()
            forEachBlock(firstStream) { b ->
                if (isCancelled()) throw Cancelled()
                val p = if (totalBytes > 0) (b.offset / totalF) else 0f
                // Reports only when progress moved by over half a percent, so the callback runs at
                // most about 200 times per pass.
                if (p - lastProgress > 0.005f) {
                    lastProgress = p
                    progress(p * 0.55f, "Reading places… ${forts.size + ways.size} found")
                }
                when (b.type) {
                    "OSMHeader" -> sortedByType = headerSaysSorted(b.raw)
                    "OSMData" -> {
                        sawData = true
                        pass1(b.raw)
                    }
                }
                true
            }
            // A file of valid frames with no OSMData block is rejected rather than producing an
            // empty pack.
            if (!sawData) throw Failure("This isn't an .osm.pbf file (no map data in it).")
            // With no ways the second pass is skipped, and only node places are kept.
            if (ways.isEmpty()) return

            var wantedNodes = 0
            for (w in ways) wantedNodes += w.refs.size
            // Sized for the total of all refs, an upper bound on distinct ids, so the map does not
            // grow while filling.
            needed = LongMap(wantedNodes)
            var uniqueNodes = 0
            // Ids shared between ways are counted once, so uniqueNodes is the exact number of ids
            // the second pass can find.
            for (w in ways) for (r in w.refs) {
                if (!needed.containsKey(r)) {
                    needed.put(r, 0L)
                    uniqueNodes++
                }
            }
            located = LongMap(uniqueNodes)
            lastProgress = -1f
            // The second stream is opened only after forEachBlock has closed the first.
            val (secondStream, _) = open()
            forEachBlock(secondStream) { b ->
                if (isCancelled()) throw Cancelled()
                val p = if (totalBytes > 0) (b.offset / totalF) else 0f
                if (p - lastProgress > 0.005f) {
                    lastProgress = p
                    progress(0.55f + p * 0.40f, "Placing parks and buildings…")
                }
                // Header and unknown blocks are skipped but do not stop the pass.
                if (b.type != "OSMData") return@forEachBlock true
                // Returning false ends the stream: reading stops once every needed node is
                // located, or, in a sorted file, once a block holds ways or relations.
                val wroteAny = pass2(b.raw)
                // In a type-sorted file no nodes follow the first way.
                (!sortedByType || !wroteAny) && located.size < uniqueNodes
            }

            for (w in ways) {
                // A way's place sits at the plain mean of whichever of its nodes were found; nodes
                // missing from the file are skipped.
                var sLat = 0.0; var sLng = 0.0; var hit = 0
                for (ref in w.refs) {
                    val packed = located[ref] ?: continue
                    // The shift then toInt recovers the signed latitude, and toInt alone takes the
                    // low 32 bits as the signed longitude; e.g. 515000000 and -1000000 unpack to
                    // 51.5 and -0.1.
                    sLat += (packed shr 32).toInt() / 1e7
                    sLng += packed.toInt() / 1e7
                    hit++
                }
                // A way none of whose nodes were found is dropped entirely, park shape included.
                if (hit != 0) {
                    if (w.park) {
                        // The ring is rebuilt from found nodes only, in way order.
                        val lat = ArrayList<Double>(hit)
                        val lng = ArrayList<Double>(hit)
                        for (ref in w.refs) {
                            val packed = located[ref] ?: continue
                            lat.add((packed shr 32).toInt() / 1e7)
                            lng.add(packed.toInt() / 1e7)
                        }
                        val park = Park.make(
                            w.oid.drop(1).toLongOrNull() ?: 0L,
                            w.name,
                            lat.toDoubleArray(),
                            lng.toDoubleArray(),
                        )
                        // A ring that Park.make rejects still yields a place below.
                        if (park != null) parks.add(park)
                    }
                    forts.add(
                        Fort(w.oid, round7(sLat / hit), round7(sLng / hit), w.gym, w.name),
                    )
                }
            }
            // Frees the ref arrays once every way is resolved.
            ways.clear()
        }

        /**
         * Rounds to 7 decimals with halves moving away from zero on both sides of the equator and
         * meridian.
         */
        private fun round7(x: Double): Double {
            val v = x * 1e7
            return (if (v >= 0) kotlin.math.floor(v + 0.5) else -kotlin.math.floor(-v + 0.5)) / 1e7
        }

        // ---- classification ----

        private fun headerSaysSorted(raw: ByteArray): Boolean {
            // Reads HeaderBlock fields, where field 5 is optional_features, one string per
            // feature.
            val r = PB(raw, 0, raw.size)
            while (r.more) {
                val (fn, wt) = r.tag()
                if (fn == 5 && wt == 2) {
                    val s = r.string()
                    if (s == "Sort.Type_then_ID") return true
                } else r.skip(wt)
            }
            return false
        }

        /** Returns (gym, name) for an element's key indices, or null. */
        private fun judge(oid: String, keys: IntArray, vals: IntArray, n: Int, m: BlockInfo): Pair<Boolean, String>? {
            // Walks the element's tag pairs, taking the name from the key with role 9 and
            // collecting every value whose key is one of KEYS.
            var name: String? = null
            val kept = ArrayList<String>()
            var any = false
            for (i in 0 until n) {
                val role = m.role(keys[i])
                when {
                    // If name appears more than once, the last one wins.
                    role == 9 -> name = m.string(vals[i])
                    role < 0 -> continue
                    else -> { kept.add(m.string(vals[i])); any = true }
                }
            }
            // Without a kept key there is nothing to classify.
            if (!any) return null
            return classify(oid, name, kept)
        }

        /**
         * Roles 0 to 8 are the indices of KEYS; a name key (role 9) alone does not count.
         */
        private fun hasKey(keys: IntArray, n: Int, m: BlockInfo): Boolean {
            for (i in 0 until n) {
                val r = m.role(keys[i]); if (r in 0..8) return true
            }
            return false
        }

        /**
         * Reads a packed repeated varint field through a nested window; values are read unsigned,
         * as string table indices are.
         */
        private fun packed(r: PB): IntArray {
            val s = r.sub()
            val p = IntArrayBuilder()
            while (s.more) p.add(s.int_().toInt())
            return p.toArray()
        }

        // ---- pass 1: names and gym classification ----

        private fun pass1(raw: ByteArray) {
            // Each block brings its own string table, so key indices mean something only within
            // that block.
            val (m, pgs) = parseBlock(raw)
            // A block whose string table holds none of KEYS has nothing to keep.
            if (m.role.none { it in 0..8 }) return
            // PrimitiveGroup fields: 1 node, 2 dense nodes, 3 way, 4 relation.
            for (pg in pgs) {
                while (pg.more) {
                    val (fn, wt) = pg.tag()
                    when {
                        fn == 1 && wt == 2 -> node(pg.sub(), m)
                        fn == 2 && wt == 2 -> dense(pg.sub(), m)
                        fn == 3 && wt == 2 -> way(pg.sub(), m)
                        // Relations only add to scanned and never become places.
                        fn == 4 && wt == 2 -> {
                            val s = pg.sub()
                            var keys = IntArray(0); var vals = IntArray(0)
                            while (s.more) {
                                val (f2, w2) = s.tag()
                                if (f2 == 2 && w2 == 2) keys = packed(s)
                                else if (f2 == 3 && w2 == 2) vals = packed(s)
                                else s.skip(w2)
                            }
                            // Key and value lists of different lengths are cut to the shorter,
                            // here and in each element reader.
                            val n = minOf(keys.size, vals.size)
                            if (hasKey(keys, n, m)) scanned++
                        }
                        else -> pg.skip(wt)
                    }
                }
            }
        }

        /**
         * A plain Node has its id and coordinates zigzag-encoded but not delta-coded.
         */
        private fun node(r: PB, m: BlockInfo) {
            var keys = IntArray(0); var vals = IntArray(0)
            var ri = 0L; var rla = 0L; var rln = 0L
            while (r.more) {
                val (fn, wt) = r.tag()
                when {
                    fn == 1 && wt == 0 -> ri = r.sint()
                    fn == 2 && wt == 2 -> keys = packed(r)
                    fn == 3 && wt == 2 -> vals = packed(r)
                    fn == 8 && wt == 0 -> rla = r.sint()
                    fn == 9 && wt == 0 -> rln = r.sint()
                    else -> r.skip(wt)
                }
            }
            // Coordinates go through the block's granularity and offsets before addNode.
            addNode(ri, m.fixedLat(rla), m.fixedLon(rln), keys, vals, minOf(keys.size, vals.size), m)
        }

        /**
         * Shared by plain and dense nodes; lat and lon arrive in 1e-7 degree units.
         */
        private fun addNode(id: Long, lat: Long, lon: Long, keys: IntArray, vals: IntArray, n: Int, m: BlockInfo) {
            if (!hasKey(keys, n, m)) return
            scanned++
            val oid = id.toString()
            val (gym, name) = judge(oid, keys, vals, n, m) ?: return
            forts.add(Fort(oid, round7(lat / 1e7), round7(lon / 1e7), gym, name))
        }

        /**
         * Reads a packed sint64 field as running sums, the delta coding dense nodes use; e.g.
         * encoded 10, 2, -1 yields 10, 12, 11.
         */
        private fun deltas(r: PB): LongArray {
            val s = r.sub()
            val b = LongArrayBuilder()
            var v = 0L; while (s.more) { v += s.sint(); b.add(v) }
            return b.toArray()
        }

        /**
         * DenseNodes stores ids and coordinates as parallel delta arrays, and all tags in one
         * keys_vals stream where each node's key/value index pairs end with a 0.
         */
        private fun dense(r: PB, m: BlockInfo) {
            var ids = LongArray(0); var lats = LongArray(0); var lons = LongArray(0)
            var kvs: PB? = null
            while (r.more) {
                val (fn, wt) = r.tag()
                when {
                    fn == 1 && wt == 2 -> ids = deltas(r)
                    fn == 8 && wt == 2 -> lats = deltas(r)
                    fn == 9 && wt == 2 -> lons = deltas(r)
                    fn == 10 && wt == 2 -> kvs = r.sub()
                    else -> r.skip(wt)
                }
            }
            // A dense group without keys_vals has no tags, so nothing can be kept.
            val kv = kvs ?: return
            // Arrays of unequal length would misalign ids with coordinates, so the group is
            // skipped.
            if (ids.size != lats.size || ids.size != lons.size) return
            val keys = IntArrayBuilder(); val vals = IntArrayBuilder()
            var ni = 0
            // Each 0 ends the current node's tags and moves to the next node; e.g. 0, 5, 6, 0
            // gives node 0 no tags and node 1 the pair (5, 6).
            while (kv.more && ni < ids.size) {
                val k = kv.int_().toInt()
                if (k == 0) {
                    if (keys.size > 0) {
                        // Passing the builders' backing arrays with keys.size avoids a copy per
                        // node; stale entries past that size are ignored through n.
                        addNode(ids[ni], m.fixedLat(lats[ni]), m.fixedLon(lons[ni]),
                            keys.array, vals.array, keys.size, m)
                        // clear keeps the arrays for reuse by the next node.
                        keys.clear(); vals.clear()
                    }
                    ni++
                } else { keys.add(k); vals.add(kv.int_().toInt()) }
            }
        }

        /**
         * A Way keeps its id as a plain varint and its node refs as packed zigzag deltas.
         */
        private fun way(r: PB, m: BlockInfo) {
            var keys = IntArray(0); var vals = IntArray(0); var ri = 0L
            var refs: PB? = null
            while (r.more) {
                val (fn, wt) = r.tag()
                when {
                    fn == 1 && wt == 0 -> ri = r.int_()
                    fn == 2 && wt == 2 -> keys = packed(r)
                    fn == 3 && wt == 2 -> vals = packed(r)
                    fn == 8 && wt == 2 -> refs = r.sub()
                    else -> r.skip(wt)
                }
            }
            val n = minOf(keys.size, vals.size)
            if (!hasKey(keys, n, m)) return
            scanned++
            val oid = ri.toString()
            // Tag checks run before refs are decoded, so rejected ways cost only their tag scan.
            val (gym, name) = judge(oid, keys, vals, n, m) ?: return
            val pk = refs ?: return
            val b = LongArrayBuilder()
            var r0 = 0L
            while (pk.more) {
                r0 += pk.sint(); b.add(r0)
            }
            // A way with no refs cannot be placed and is dropped.
            if (b.size == 0) return
            val refArray = b.toArray()
            val closedWay = refArray.size >= 4 && refArray.first() == refArray.last()
            val isPark = closedWay && (0 until n).any {
                // Role 3 is the index of leisure in KEYS.
                m.role(keys[it]) == 3 && vals[it].let(m::string) in PARK_VALUES
            }
            ways.add(PendingWay(oid, gym, name, refArray, isPark))
        }

        // ---- pass 2: the coordinates the requested ways need ----

        private fun pass2(raw: ByteArray): Boolean {
            // Reports whether the block held any way or relation groups, which the caller uses to
            // end a type-sorted file early.
            var wroteAny = false
            // Tags are ignored here; only ids and coordinates of needed nodes are stored.
            val (m, pgs) = parseBlock(raw)
            for (pg in pgs) {
                while (pg.more) {
                    val (fn, wt) = pg.tag()
                    when {
                        fn == 1 && wt == 2 -> {       // Node
                            val s = pg.sub()
                            var i = 0L; var la = 0L; var ln = 0L
                            while (s.more) {
                                val (f2, w2) = s.tag()
                                when {
                                    f2 == 1 && w2 == 0 -> i = s.sint()
                                    f2 == 8 && w2 == 0 -> la = s.sint()
                                    f2 == 9 && w2 == 0 -> ln = s.sint()
                                    else -> s.skip(w2)
                                }
                            }
                            pass2Record(m, i, la, ln)
                        }
                        fn == 2 && wt == 2 -> {       // DenseNodes
                            val s = pg.sub()
                            var ids: PB? = null; var lats: PB? = null; var lons: PB? = null
                            while (s.more) {
                                val (f2, w2) = s.tag()
                                when {
                                    f2 == 1 && w2 == 2 -> ids = s.sub()
                                    f2 == 8 && w2 == 2 -> lats = s.sub()
                                    f2 == 9 && w2 == 2 -> lons = s.sub()
                                    else -> s.skip(w2)
                                }
                            }
                            val is_ = ids; val la = lats; val ln = lons
                            // A dense group missing any of the three arrays contributes no
                            // coordinates.
                            if (is_ == null || la == null || ln == null) continue
                            var i = 0L; var a = 0L; var o = 0L
                            // Stops at the end of the shortest of the three streams.
                            while (is_.more && la.more && ln.more) {
                                i += is_.sint(); a += la.sint(); o += ln.sint()
                                pass2Record(m, i, a, o)
                            }
                        }
                        (fn == 3 ||                   // Way
                        fn == 4) && wt == 2 -> {      // Relation
                            // Way and relation groups are skipped unread, since only their
                            // presence matters.
                            wroteAny = true
                            pg.skip(wt)
                        }
                        else -> pg.skip(wt)
                    }
                }
            }
            return wroteAny
        }

        private fun pass2Record(m: BlockInfo, id: Long, la: Long, ln: Long) {
            // Longitude is masked to its low 32 bits so its sign extension does not overwrite the
            // latitude bits; latitude's sign lands in the top bits.
            if (needed.containsKey(id)) located.put(id, (m.fixedLat(la) shl 32) or (m.fixedLon(ln) and 0xFFFFFFFFL))
        }
    }

    /** Open-addressing hash map from long keys to long values, used to
     * resolve way nodes to packed coordinates. */
    class LongMap(capacity: Int = 1024) {
        /**
         * Smallest power of two from 16 up that is at least twice n, so a map filled to its
         * capacity stays at most half full; e.g. n = 100 gives 256.
         */
        private fun tableSize(n: Int): Int {
            var s = 16; while (s < n * 2) s = s shl 1; return s
        }

        private var keys = LongArray(tableSize(capacity))
        private var vals = LongArray(keys.size)
        /**
         * used marks occupied slots, so key 0 and value 0 can be stored like any other.
         */
        private var used = BooleanArray(keys.size)
        var size = 0
            private set

        private fun slot(k: Long, mask: Int): Int {
            // Multiplies by a fixed constant and folds high bits down, so nearby node ids spread
            // across the table before masking.
            var x = k * -7046029254386353131L
            x = x xor (x ushr 29)
            return x.toInt() and mask
        }

        fun put(k: Long, v: Long) {
            // Grows before an insert that would push the load past one half, which keeps probe
            // chains short and guarantees the loops below meet an empty slot.
            if ((size + 1) * 2 > keys.size) grow()
            val mask = keys.size - 1
            var i = slot(k, mask)
            // Linear probing; an existing key has its value replaced without changing size.
            while (used[i]) {
                if (keys[i] == k) { vals[i] = v; return }
                i = (i + 1) and mask
            }
            used[i] = true; keys[i] = k; vals[i] = v; size++
        }

        /**
         * An unused slot ends the search, since entries are never removed and chains have no gaps.
         */
        fun containsKey(k: Long): Boolean {
            val mask = keys.size - 1
            var i = slot(k, mask)
            while (used[i]) { if (keys[i] == k) return true; i = (i + 1) and mask }
            return false
        }

        operator fun get(k: Long): Long? {
            val mask = keys.size - 1
            var i = slot(k, mask)
            while (used[i]) {
                if (keys[i] == k) return vals[i]
                i = (i + 1) and mask
            }
            return null
        }

        /**
         * Doubles the table and reinserts every entry; size is reset because put counts them
         * again.
         */
        private fun grow() {
            val ok = keys; val ov = vals; val ou = used
            keys = LongArray(ok.size * 2); vals = LongArray(ok.size * 2); used = BooleanArray(ok.size * 2)
            size = 0
            for (j in ok.indices) if (ou[j]) put(ok[j], ov[j])
        }
    }

    // ---------- grow-as-you-go primitive builders ----------
    // Reusable across elements; they carry their own size because the
    // backing array is usually longer than the data.

    private class LongArrayBuilder(cap: Int = 16) {
        /**
         * Doubles when full; toArray returns a trimmed copy, while array may be read directly
         * together with size.
         */
        var array = LongArray(cap)
        var size = 0
            private set

        fun add(v: Long) {
            if (size == array.size) array = array.copyOf(size * 2)
            array[size++] = v
        }

        fun toArray(): LongArray = array.copyOf(size)
    }

    /**
     * Same growth as LongArrayBuilder, plus clear, which resets size without freeing the array.
     */
    private class IntArrayBuilder(cap: Int = 16) {
        var array = IntArray(cap)
        var size = 0
            private set

        fun add(v: Int) {
            if (size == array.size) array = array.copyOf(size * 2)
            array[size++] = v
        }

        fun clear() { size = 0 }

        fun toArray(): IntArray = array.copyOf(size)
    }

    // ---------- PBF framing ----------

    class Block(val type: String, val offset: Long, val raw: ByteArray)

    /** Streams the framed blocks of a `.osm.pbf` in file order, each with
     * the byte offset reached after it. Stops when [body] returns false. */
    private fun forEachBlock(input: InputStream, body: (Block) -> Boolean) {
        /**
         * The 1 MiB buffer serves the small header reads from memory; use closes the input when
         * the loop ends, whether normally, by exception or by an early stop.
         */
        input.buffered(1 shl 20).use { s ->
            var offset = 0L
            val head = ByteArray(4)
            while (true) {
                // A clean end of file before a new frame ends the loop, while a partial length
                // throws EOFException.
                if (!readFully(s, head, 4, allowEof = true)) break
                offset += 4
                // Each frame starts with the BlobHeader length as a 4-byte big-endian integer;
                // e.g. bytes 00 00 00 0D give 13.
                val headLen = ((head[0].toInt() and 0xFF) shl 24) or
                    ((head[1].toInt() and 0xFF) shl 16) or
                    ((head[2].toInt() and 0xFF) shl 8) or
                    (head[3].toInt() and 0xFF)
                // Lengths outside 1 to 65,535 bytes reject the file before any allocation.
                if (headLen <= 0 || headLen >= 64 * 1024)
                    throw Failure("This isn't an .osm.pbf file (a block header has an impossible size).")
                val headBuf = ByteArray(headLen)
                if (!readFully(s, headBuf, headLen)) throw Failure("The file is cut short -- was the download finished?")
                offset += headLen
                val pb = PB(headBuf, 0, headLen)
                var type = ""
                var bodyLen = 0
                // BlobHeader field 1 is the type string and field 3 the data size.
                while (pb.more) {
                    val (fn, wt) = pb.tag()
                    when {
                        fn == 1 && wt == 2 -> type = pb.string()
                        fn == 3 && wt == 0 -> bodyLen = pb.int_().toInt()
                        else -> pb.skip(wt)
                    }
                }
                // Bodies up to 64 MiB pass; a length of 0 passes here and then fails in decodeBlob
                // as an empty block.
                if (bodyLen < 0 || bodyLen > 64 * 1024 * 1024)
                    throw Failure("This isn't an .osm.pbf file (a block has an impossible size).")
                val body2 = ByteArray(bodyLen)
                if (!readFully(s, body2, bodyLen)) throw Failure("The file is cut short -- was the download finished?")
                // offset is the position after this frame, which drives progress.
                offset += bodyLen
                val raw = decodeBlob(body2)
                // Returning false from body stops reading, and remaining frames are never read.
                if (!body(Block(type, offset, raw))) break
            }
        }
    }

    /**
     * Returns true once n bytes are read. At end of stream it returns false with allowEof if
     * nothing was read and throws EOFException if some was; without allowEof it returns false.
     */
    private fun readFully(s: InputStream, buf: ByteArray, n: Int, allowEof: Boolean = false): Boolean {
        var got = 0
        while (got < n) {
            val k = s.read(buf, got, n - got)
            if (k < 0) return if (got == 0 && allowEof) false else if (allowEof) throw EOFException() else false
            got += k
        }
        return true
    }

    /** A Blob to its raw bytes, inflating if zlib'd. */
    private fun decodeBlob(bytes: ByteArray): ByteArray {
        // Blob fields: 1 raw, 2 raw_size, 3 zlib_data, and 4, 6, 7 for other codecs, which are
        // refused.
        val pb = PB(bytes, 0, bytes.size)
        var raw: PB? = null
        var zipped: PB? = null
        var rawSize = 0
        while (pb.more) {
            val (fn, wt) = pb.tag()
            when {
                fn == 1 && wt == 2 -> raw = pb.sub()            // raw
                fn == 2 && wt == 0 -> rawSize = pb.int_().toInt()
                fn == 3 && wt == 2 -> zipped = pb.sub()         // zlib_data
                (fn == 4 || fn == 6 || fn == 7) && wt == 2 ->   // lzma/lz4/zstd
                    throw Failure("This file uses a compression the app can't read (only zlib is supported, which Geofabrik uses).")
                else -> pb.skip(wt)
            }
        }
        // Raw data is copied out of the blob's window.
        raw?.let { return it.b.copyOfRange(it.p, it.end) }
        val z = zipped
        // zlib data of two bytes or fewer cannot hold a stream, and raw_size must be known and
        // under 64 MiB because it sizes the output buffer.
        if (z == null || z.count <= 2 || rawSize <= 0 || rawSize >= 64 * 1024 * 1024)
            throw Failure("This isn't an .osm.pbf file (empty block).")
        val out = ByteArray(rawSize)
        val inf = Inflater()
        try {
            inf.setInput(z.b, z.p, z.count)
            var got = 0
            while (got < out.size && !inf.finished()) {
                val n = inf.inflate(out, got, out.size - got)
                // A zero result with the inflater needing input or a dictionary means the data ran
                // out, so the loop gives up; otherwise it tries again.
                if (n == 0) { if (inf.needsInput() || inf.needsDictionary()) break else continue }
                got += n
            }
            // The inflated length must equal raw_size exactly, and a shortfall is reported as
            // damage.
            if (got != out.size) throw Failure("A block of the file is damaged -- try downloading it again.")
        } catch (e: DataFormatException) {
            throw Failure("A block of the file is damaged -- try downloading it again.")
        } finally {
            // end releases the inflater's native state whether inflation succeeded or not.
            inf.end()
        }
        return out
    }

    // ---------- protobuf wire reader ----------

    /** Minimal protobuf wire reader over a bounded window of [b].
     * Sub-messages are sliced rather than copied. */
    class PB(val b: ByteArray, var p: Int, val end: Int) {
        /**
         * p moves forward as fields are read, and end is exclusive.
         */
        val more get() = p < end
        val count get() = end - p

        /**
         * Base-128 varint with the low group first; it stops at end even mid-value, returning the
         * bits read so far.
         */
        fun varint(): Long {
            var r = 0L
            var shift = 0
            while (p < end) {
                val c = b[p++].toInt() and 0xFF
                r = r or ((c and 0x7F).toLong() shl shift)
                if (c < 0x80) break
                shift += 7
            }
            return r
        }

        /**
         * Zigzag decoding: 0, 1, 2, 3, 4 become 0, -1, 1, -2, 2.
         */
        fun sint(): Long { val v = varint(); return (v ushr 1) xor -(v and 1L) }
        fun int_(): Long = varint()

        /**
         * Splits the tag into field number (high bits) and wire type (low 3 bits); e.g. 0x1A gives
         * field 3, wire type 2.
         */
        fun tag(): Pair<Int, Int> { val v = varint(); return Pair((v ushr 3).toInt(), (v and 7L).toInt()) }

        fun sub(): PB {
            // A negative length is invalid data; the slice then runs to `end`.
            val n = varint().toInt()
            // Lengths are clamped to the remaining window, so a bad length cannot read past end.
            val len = if (n < 0) count else minOf(n, count)
            // The slice shares b, and this reader moves past it.
            return PB(b, p, p + len).also { p += len }
        }

        /**
         * Skips one value by wire type: varint, 8 bytes, length-prefixed or 4 bytes; any other
         * type ends the window.
         */
        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                1 -> p = minOf(p + 8, end)
                2 -> { val n = varint().toInt(); p = if (n < 0) end else minOf(p + n, end) }
                5 -> p = minOf(p + 4, end)
                else -> p = end
            }
        }

        /**
         * Decodes a length-prefixed field as UTF-8 straight from the shared bytes.
         */
        fun string(): String { val s = sub(); return String(b, s.p, s.count, Charsets.UTF_8) }
    }

    // ---------- per-block info (StringTable, roles, granularity) ----------

    private fun roleOfEq(n: Int, b: ByteArray, p: Int, target: ByteArray): Boolean {
        // Compares a slice of b with target byte by byte without building a String.
        if (target.size != n) return false
        for (i in 0 until n) if (b[p + i] != target[i]) return false
        return true
    }

    /** 9 for `name`, the index in [KEYS] for one of the keys, else -1. */
    private fun roleOf(b: ByteArray, p: Int, n: Int): Int {
        // name is checked before KEYS and marked with role 9.
        if (roleOfEq(n, b, p, nameBytes)) return 9
        // Returns the first matching index in KEYS.
        for (i in keyBytes.indices) if (roleOfEq(n, b, p, keyBytes[i])) return i
        return -1
    }

    /**
     * Encoded once, so each string table entry is compared as bytes.
     */
    private val keyBytes = KEYS.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray()
    private val nameBytes = "name".toByteArray(Charsets.UTF_8)

    /** The parsed per-block StringTable with each string's role, plus the
     * coordinate granularity and offsets. Strings are (offset,length)
     * slices into [raw] so no per-string objects are created. */
    private class BlockInfo {
        // Each entry holds the start and length of a string within raw.
        val strings = ArrayList<IntArray>()   // pairs (start,len)
        // role[i] is roleOf for strings[i]: 9, an index of KEYS, or -1.
        val role = ArrayList<Int>()
        var raw = ByteArray(0)
        // Granularity is in nanodegrees per unit; the default 100 makes one raw unit one 1e-7
        // degree.
        var granularity = 100L
        var latOffset = 0L
        var lonOffset = 0L

        // Out-of-range indices read as an empty string rather than failing.
        fun string(i: Int): String {
            if (i < 0 || i >= strings.size) return ""
            val (s, l) = strings[i]
            return String(raw, s, l, Charsets.UTF_8)
        }

        fun role(i: Int): Int = if (i < 0 || i >= role.size) -1 else role.get(i)

        // Converts a raw coordinate to 1e-7 degree units as offset plus granularity times value,
        // in nanodegrees, divided by 100; e.g. granularity 1000 and value 5 give 50.
        fun fixedLat(v: Long): Long = (latOffset + granularity * v) / 100
        fun fixedLon(v: Long): Long = (lonOffset + granularity * v) / 100
    }

    /**
     * Reads PrimitiveBlock fields: 1 string table, 2 primitive groups, 17 granularity, and 19 and
     * 20 coordinate offsets. Groups are returned as windows and decoded only after this returns,
     * so granularity and offsets apply even when they follow the groups.
     */
    private fun parseBlock(raw: ByteArray): Pair<BlockInfo, List<PB>> {
        val pb = PB(raw, 0, raw.size)
        val info = BlockInfo().apply { this.raw = raw }
        val groups = ArrayList<PB>()
        while (pb.more) {
            val (fn, wt) = pb.tag()
            when {
                fn == 1 && wt == 2 -> {               // StringTable
                    val st = pb.sub()
                    while (st.more) {
                        val (f2, w2) = st.tag()
                        if (f2 == 1 && w2 == 2) {
                            val s = st.sub()
                            // Strings keep their table position, so list indices match the ones
                            // elements refer to.
                            info.strings.add(intArrayOf(s.p, s.count))
                            info.role.add(roleOf(raw, s.p, s.count))
                        } else st.skip(w2)
                    }
                }
                fn == 2 && wt == 2 -> groups.add(pb.sub())
                fn == 17 && wt == 0 -> info.granularity = pb.int_()
                fn == 19 && wt == 0 -> info.latOffset = pb.int_()
                fn == 20 && wt == 0 -> info.lonOffset = pb.int_()
                else -> pb.skip(wt)
            }
        }
        return info to groups
    }

    // ---------- downloading an extract on-device ----------

    private const val LATEST_SUFFIX = "-latest.osm.pbf"

    /**
     * Sent as User-Agent on every HEAD and download request.
     */
    internal const val USER_AGENT = "Eldaro-launcher/1.0"

    /**
     * Jobs start on the main thread, which also touches running, and move work to IO inside;
     * SupervisorJob keeps one failed import from cancelling the others.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    /**
     * Keyed by pack id; the flag is polled by the download loop and the extraction callbacks,
     * which do not check the coroutine's own state.
     */
    internal val running = LinkedHashMap<String, Pair<Job, AtomicBoolean>>()

    /**
     * An entry whose job has finished no longer counts, even while it is still in the map.
     */
    fun isRunning(id: String): Boolean = running[id]?.first?.isActive == true

    /**
     * Sets the flag, then cancels the job; an unknown id does nothing.
     */
    fun cancel(id: String) { running[id]?.let { it.second.set(true); it.first.cancel() } }

    /** Looks for a dated extract from the last 14 days behind a latest
     * extract URL; null if none answers. */
    fun datedExtract(latest: URL): URL? {
        // Only a URL ending in the latest suffix has a dated sibling to look for.
        val s = latest.toString()
        if (!s.endsWith(LATEST_SUFFIX)) return null
        val stem = s.removeSuffix(LATEST_SUFFIX)
        // Dates are formatted in UTC as yyMMdd, so name-latest.osm.pbf is tried as
        // name-yyMMdd.osm.pbf.
        val fmt = SimpleDateFormat("yyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Checks today and the 13 days before it, newest first, and returns the first that answers
        // 200.
        for (back in 0 until 14) {
            val candidate = URL(stem + "-" + fmt.format(Date(System.currentTimeMillis() - back * 86_400_000L)) + ".osm.pbf")
            val conn = candidate.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "HEAD"
                // Redirects are not followed, so only a direct 200 counts.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("User-Agent", USER_AGENT)
                if (conn.responseCode == 200) return candidate
            } catch (e: Exception) {
                // try the day before
            } finally {
                conn.disconnect()
            }
        }
        return null
    }

    fun importFromUrl(context: Context, url: URL, name: String, region: String) {
        // The id comes from the region when there is one, else the name, so the same extract maps
        // to the same pack row.
        val id = packID(region.ifEmpty { name })
        // A second request for a pack that is already importing is ignored.
        if (isRunning(id)) return
        val dest = File(context.cacheDir, "osm-import/" + id)
        dest.parentFile?.mkdirs()
        WorldPacks.setImport(id, name)
        WorldPacks.setPhase(id, PackPhase.Downloading(0f))
        WSLog("world", "OSM import: downloading $name from ${url.host}")
        val cancelled = AtomicBoolean(false)
        // The job and its cancel flag are stored together under the id for cancel and isRunning.
        running[id] = scope.launch { importFromUrlJob(id, name, region, cancelled, dest, url) } to cancelled
    }

    fun importFromUri(context: Context, uri: Uri) {
        // Name and id come from the last path segment, or from an empty string when the URI has
        // none.
        val file = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        val name = displayName(file)
        val id = packID(name)
        if (isRunning(id)) return
        WorldPacks.setImport(id, name)
        // The declared length feeds progress; -1 marks it unknown, and extraction then reports a
        // fraction of 0.
        val declared = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        val cancelled = AtomicBoolean(false)
        running[id] = scope.launch { importFromUriJob(id, name, file, cancelled, context, uri, declared) } to cancelled
    }

    internal suspend fun importUriPack(
        id: String, name: String, source: String, cancelled: AtomicBoolean, context: Context, uri: Uri, declared: Long,
    ) {
        try {
            // Region is empty for picked files.
            convertInto(id, name, "", source, cancelled) {
                // The opener runs once per extraction pass, so the URI is opened twice and both
                // opens must succeed.
                val stream = context.contentResolver.openInputStream(uri)
                    ?: throw Failure("The file can't be read.")
                stream to declared
            }
        } catch (e: Exception) {
            finish(id, name, e)
        } finally {
            // Removed whatever the outcome, so a later import with the same id can start.
            running.remove(id)
        }
    }

    internal suspend fun downloadPack(
        id: String, name: String, region: String, cancelled: AtomicBoolean, dest: File, source: URL,
    ) {
        // The download runs on the IO dispatcher; true means the file arrived complete.
        val downloaded = try {
            withContext(Dispatchers.IO) {
                spoolFile(id, name, dest, source, cancelled)
            }
            true
        } catch (e: Cancelled) {
            dest.delete()
            finish(id, name, e)
            false
        } catch (e: Exception) {
            WSLog("world", "OSM import: download of $name failed: ${e.message}")
            WorldPacks.setPhase(id, PackPhase.Failed(e.message ?: "The download failed."))
            false
        }
        // A failed or cancelled download still frees the id.
        if (!downloaded) { running.remove(id); return }
        try {
            // The spooled file is read for both passes, and its length is the total size.
            convertInto(id, name, region, source.toString(), cancelled) { dest.inputStream() to dest.length() }
        } catch (e: Exception) {
            finish(id, name, e)
        } finally {
            running.remove(id)
            // The downloaded extract is deleted once conversion ends, whether it succeeded or not.
            dest.delete()
        }
    }

    /** Downloads [source] into [dest], reporting `Downloading` progress. */
    @Throws(Cancelled::class)
    private fun spoolFile(id: String, name: String, dest: File, source: URL, cancelled: AtomicBoolean) {
        val conn = source.openConnection() as HttpURLConnection
        try {
            // Redirects are followed here, unlike in datedExtract.
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", USER_AGENT)

            conn.connect()
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw Failure("The download was refused (HTTP ${conn.responseCode}).")
            // -1 when the server sent no length.
            val expected = conn.contentLengthLong
            val host = conn.url.host
            var got = 0L
            var last = 0L
            dest.outputStream().use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // The flag is checked before each read, so a cancel takes effect after at
                        // most one more read of up to 64 KiB.
                        if (cancelled.get()) throw Cancelled()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        val now = System.currentTimeMillis()
                        // Progress updates at most every 250 ms; -1 means the fraction is unknown.
                        if (now - last > 250) {
                            last = now
                            WorldPacks.setPhase(
                                id,
                                PackPhase.Downloading(
                                    if (expected > 0) (got.toFloat() / expected).coerceAtMost(1f) else -1f,
                                ),
                            )
                        }
                    }
                }
            }
            // A shortfall means the stream ended early.
            if (expected > 0 && got < expected)
                // Sizes are shown in whole MiB; e.g. 52,428,800 of 104,857,600 bytes reads as 50
                // of 100 MB.
                throw Failure("The download stopped early (${got / 1_048_576} of ${expected / 1_048_576} MB) -- try again.")
            // A 200 response with no body still fails here.
            if (dest.length() == 0L)
                throw Failure("The download produced an empty file ($host).")
            WSLog("world", "OSM import: downloaded $name (${got / 1_048_576} MB from $host)")
        } finally {
            conn.disconnect()
        }
    }

    /** Converts what [open] provides into a pack in the world directory,
     * reporting progress as [PackPhase]s. */
    internal suspend fun convertInto(
        id: String, name: String, region: String, source: String,
        cancelled: AtomicBoolean, open: () -> Pair<InputStream, Long>,
    ) {
        // Sets the row to converting before any work starts.
        WorldPacks.setPhase(id, PackPhase.Converting(0f, "Starting…"))
        WSLog("world", "OSM import: converting $name")
        val out = File(Paths.worldDir, "$id.sqlite")
        // Extraction and writing run on the IO dispatcher, and exceptions propagate to the
        // callers, which pass them to finish.
        val summary = withContext(Dispatchers.IO) {
            convertIntoSummary(open, out, name, region, Ref.FloatRef(), id, cancelled)
        }
        withContext(Dispatchers.IO) { finishConvert(id, name, region, source, out, summary) }
        WSLog("world",
            "OSM import: $name -> ${summary.forts} stops and gyms (${summary.gyms} gyms) from ${summary.scanned} features")
        // An extract with no kept places leaves no pack behind and shows a failure on the row.
        if (summary.forts == 0) {
            WorldPacks.remove(id)  // nothing worth keeping
            WorldPacks.setPhase(id, PackPhase.Failed("No stops or gyms found in that file."))
        } else {
            // Success clears both the phase and the import marker.
            WorldPacks.setPhase(id, null)
            WorldPacks.setImport(id, null)
        }
    }

    /** Registers the written pack with [WorldPacks]. */
    internal suspend fun finishConvert(
        id: String, name: String, region: String, source: String, out: File, summary: Summary,
    ) {
        writeConvertedPack(id, name, region, out, summary)
    }

    internal fun finish(id: String, name: String, e: Exception) {
        // The module's own Cancelled and coroutine cancellation both count as a user cancel, which
        // clears the row silently.
        if (e is Cancelled || e is CancellationException) {
            WorldPacks.setPhase(id, null)
            WorldPacks.setImport(id, null)
        } else {
            WSLog("world", "OSM import: $name failed: ${e.message}")
            WorldPacks.setPhase(id, PackPhase.Failed(e.message ?: "Import failed."))
        }
    }

    // ---------- source naming ----------

    fun displayName(file: String): String {
        // Strips .osm.pbf or else .pbf in any case, then -latest, splits on - and _, and
        // capitalises each word; e.g. monaco-latest.osm.pbf gives Monaco and great_britain.pbf
        // gives Great Britain.
        var base = file
        for (ext in listOf(".osm.pbf", ".pbf")) {
            // .osm.pbf is listed first so it is removed whole rather than leaving .osm behind.
            if (base.lowercase(Locale.ROOT).endsWith(ext)) {
                base = base.dropLast(ext.length)
                break
            }
        }
        return base.removeSuffix("-latest")
            .split('-', '_')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w ->
                if (w.isNotEmpty()) w[0].uppercase(Locale.ROOT) + w.substring(1) else w
            }
            .ifEmpty { "OpenStreetMap import" }
    }

    fun packID(key: String): String {
        // Lowercases, turns each character that is not an ASCII letter or digit into a hyphen, and
        // collapses runs; e.g. "Great Britain" gives great-britain and "Île de France" gives
        // le-de-france.
        val slug = key.lowercase(Locale.ROOT).map { ch -> if (ch.code < 128 && ch.isLetterOrDigit()) ch else '-' }
            .joinToString("")
            .split('-', '_')
            .filter { it.isNotEmpty() }
            .joinToString("-")
        // An input with no ASCII letters or digits becomes "import".
        return slug.ifEmpty { "import" }
    }

    /** Whether typed text names an OSM extract. */
    fun isOSMExtract(text: String): Boolean {
        val t = text.trim().lowercase(Locale.ROOT)
        // Only the suffix counts, in any case and ignoring surrounding spaces.
        return t.endsWith(".osm.pbf")
    }

    /** Derives `(name, region)` from a download URL; the region is only
     * kept for Geofabrik downloads. */
    fun nameAndRegion(url: URL): Pair<String, String> {
        val path = url.path
        val name = displayName(path.substringAfterLast('/'))
        var region = path.removePrefix("/")
        // region is the path without its leading slash and without the latest suffix; e.g.
        // /europe/monaco-latest.osm.pbf gives europe/monaco, and a path without that suffix is
        // kept as it is.
        for (suffix in listOf(LATEST_SUFFIX, "", "")) {
            if (region.endsWith(suffix)) {
                region = region.dropLast(suffix.length)
                break
            }
        }
        // Other hosts get an empty region, so importFromUrl then derives the pack id from the
        // name.
        return name to (if (url.host == "download.geofabrik.de") region else "")
    }
}
