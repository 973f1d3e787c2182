/*
 * Builds an SQLite pack from imported forts and optional parks in a sibling .tmp file, then
 * renames it over the target once rows, indexes and meta are committed and the file is vacuumed.
 * Forts are keyed by level-15 S2 cell, and each park cell maps to its smallest park. Any database
 * error surfaces as OSMImport.Failure.
 */
package com.eldaro.launcher.world

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Builds a pack database on the device. */
object PackWriter {
    /**
     * Writes [forts] and [parks] into a new pack at [out]. The pack is built in a
     * temporary file and only moved over [out] once it is complete.
     */
    fun write(
        forts: List<OSMImport.Fort>,
        out: File,
        name: String,
        region: String,
        parks: List<OSMImport.Park> = emptyList(),
    ) {
        out.parentFile?.mkdirs()
        val tmp = File(out.path + ".tmp")
        // Removes any temp file left by an earlier failed write, so the database starts empty.
        tmp.delete()

        val db = SQLiteDatabase.openDatabase(
            tmp.path, null,
            SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        )
        try {
            // Without write-ahead logging SQLite uses a rollback journal, so only the -journal
            // file needs removing after close.
            db.disableWriteAheadLogging()
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
            db.execSQL(
                "CREATE TABLE forts " +
                "(cell INTEGER NOT NULL, id TEXT, lat REAL, lng REAL, kind INTEGER, name TEXT, image TEXT)",
            )
            // Created but left empty; meta reports biome_count as 0.
            db.execSQL("CREATE TABLE biome_cells (cell INTEGER PRIMARY KEY, biome TEXT) WITHOUT ROWID")

            // All rows and meta share one transaction; if any step throws, endTransaction rolls
            // everything back.
            db.beginTransaction()
            try {
                // The image column is always written as NULL.
                val stmt = db.compileStatement("INSERT INTO forts VALUES (?,?,?,?,?,?,NULL)")
                for (fort in forts) {
                    stmt.bindLong(1, S2Cell.id(fort.lat, fort.lng))
                    stmt.bindString(2, fort.id)
                    stmt.bindDouble(3, fort.lat)
                    stmt.bindDouble(4, fort.lng)
                    // kind is 1 for gyms and 0 for every other fort.
                    stmt.bindLong(5, if (fort.gym) 1L else 0L)
                    stmt.bindString(6, fort.name)
                    stmt.executeInsert()
                    stmt.clearBindings()
                }
                stmt.close()
                // Built after the bulk insert, so inserts do not update the index row by row.
                db.execSQL("CREATE INDEX forts_cell ON forts(cell)")

                // The parks and park_cells tables exist only when parks are given; otherwise
                // park_count is 0 and readers must cope without them.
                if (parks.isNotEmpty()) {
                    db.execSQL(
                        "CREATE TABLE parks (id INTEGER PRIMARY KEY, name TEXT, " +
                        "lat REAL, lng REAL, area_m2 INTEGER, level INTEGER)",
                    )
                    db.execSQL(
                        "CREATE TABLE park_cells (cell INTEGER PRIMARY KEY, " +
                        "park INTEGER, rank INTEGER) WITHOUT ROWID",
                    )
                    val pStmt = db.compileStatement("INSERT OR IGNORE INTO parks VALUES (?,?,?,?,?,?)")
                    // Because cell is the primary key, the first insert for a cell wins: if A
                    // (area 500, rank 0) and B (area 2000, rank 1) share cell c, only (c, A, 0) is
                    // kept. sortedBy is stable, so parks of equal area keep their input order.
                    val cStmt = db.compileStatement("INSERT OR IGNORE INTO park_cells VALUES (?,?,?)")
                    // Smaller areas get lower-numbered ranks and are inserted first, so a
                    // cell shared by several parks stays with the smallest one.
                    parks.sortedBy { it.area }.forEachIndexed { rank, p ->
                        pStmt.bindLong(1, p.id)
                        pStmt.bindString(2, p.name)
                        pStmt.bindDouble(3, p.lat)
                        pStmt.bindDouble(4, p.lng)
                        pStmt.bindLong(5, p.area.toLong())
                        pStmt.bindLong(6, p.level.toLong())
                        pStmt.executeInsert()
                        pStmt.clearBindings()
                        for (cell in p.cells) {
                            cStmt.bindLong(1, cell)
                            cStmt.bindLong(2, p.id)
                            cStmt.bindLong(3, rank.toLong())
                            cStmt.executeInsert()
                            cStmt.clearBindings()
                        }
                    }
                    pStmt.close(); cStmt.close()
                    db.execSQL("CREATE INDEX parks_lat ON parks(lat)")
                }

                // Uses device local time; Locale.US keeps the digits ASCII.
                val built = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val meta = mutableListOf(
                    "name" to name,
                    "region" to region,
                    "fort_count" to forts.size.toString(),
                    "biome_count" to "0",
                    "biome_level" to "12",
                    "terrain_points" to "[]",
                    "built" to built,
                    "source" to "osm.pbf, converted on device",
                    "park_count" to parks.size.toString(),
                )
                // Coverage of the pack's forts: [minLat, minLng, maxLat, maxLng].
                if (forts.isNotEmpty()) {
                    val minLat = forts.minOf { it.lat }
                    val minLng = forts.minOf { it.lng }
                    val maxLat = forts.maxOf { it.lat }
                    val maxLng = forts.maxOf { it.lng }
                    // Forts at (1.0, 2.0) and (3.0, -1.0) give [[1.0, -1.0, 3.0, 2.0]]; with no
                    // forts, the bbox key is omitted.
                    meta += "bbox" to "[[$minLat, $minLng, $maxLat, $maxLng]]"
                }
                for ((k, v) in meta) {
                    db.insert("meta", null, ContentValues().apply {
                        put("key", k)
                        put("value", v)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Runs after the transaction ends, since SQLite rejects VACUUM inside one; it rewrites
            // the file compactly.
            db.execSQL("VACUUM")
        } catch (e: Exception) {
            // On failure the .tmp file stays behind and out is untouched; the next call deletes
            // the temp file first.
            throw OSMImport.Failure("Writing the pack failed: ${e.message}")
        } finally {
            db.close()
        }

        File(tmp.path + "-journal").delete()
        // Between this delete and the rename, no pack exists at out.
        out.delete()
        // If the rename fails, the old pack is already gone and the new one remains at the .tmp
        // path.
        if (!tmp.renameTo(out)) throw OSMImport.Failure("Could not move the pack into place.")
    }
}
