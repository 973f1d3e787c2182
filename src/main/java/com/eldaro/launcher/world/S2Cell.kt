package com.eldaro.launcher.world

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * S2 cell ids.
 *
 * A cell id packs a face (3 bits), a position along the Hilbert curve (2 bits per
 * level) and a marker bit at the level's depth. The position is computed at the
 * finest level (30) and then cut down to the requested level.
 */
object S2Cell {
    private const val MAX_LEVEL = 30
    /**
     * Four bits of i and j per lookup, so eight lookups cover the 30-bit coordinates.
     */
    private const val LOOKUP_BITS = 4
    private const val SWAP = 0x01
    private const val INVERT = 0x02

    // Orientation step tables: index by (orientation, pos) -> ij.
    private val posToIJ = arrayOf(
        intArrayOf(0, 1, 3, 2), // canonical order
        intArrayOf(0, 2, 3, 1), // axes swapped
        intArrayOf(3, 2, 0, 1), // bits inverted
        intArrayOf(3, 1, 0, 2), // swapped & inverted
    )
    private val posToOrientation = intArrayOf(SWAP, 0, 0, INVERT or SWAP)
    private val lookupPos: IntArray by lazy {
        // Index: 4 bits of i, 4 of j and 2 of orientation; value: 8 bits of position and 2 of orientation.
        IntArray(1 shl (2 * LOOKUP_BITS + 2)).also {
            // One fill per starting orientation, so every orientation has its own table entries.
            fillLookup(it, 0, 0, 0, 0, 0, 0)
            fillLookup(it, 0, 0, 0, SWAP, 0, SWAP)
            fillLookup(it, 0, 0, 0, INVERT, 0, INVERT)
            fillLookup(it, 0, 0, 0, SWAP or INVERT, 0, SWAP or INVERT)
        }
    }

    private fun fillLookup(
        lookupPos: IntArray, level: Int, iIn: Int, jIn: Int, orient: Int, posIn: Int, orientIn: Int,
    ) {
        if (level == LOOKUP_BITS) {
            val ij = (iIn shl LOOKUP_BITS) + jIn
            // The position goes in the high bits and the orientation after these four levels goes
            // in the low two bits.
            lookupPos[(ij shl 2) + orientIn] = (posIn shl 2) + orient
            return
        }
        val i = iIn shl 1
        val j = jIn shl 1
        val posIn2 = posIn shl 2
        val map = posToIJ[orient]
        for (index in 0 until 4) {
            val point = map[index]
            fillLookup(lookupPos, level + 1,
                i + (point ushr 1), j + (point and 1),
                orient xor posToOrientation[index], posIn2 + index, orientIn)
        }
    }

    /**
     * The id of the [level] cell containing [lat]/[lng] (degrees).
     */
    fun id(lat: Double, lng: Double, level: Int = 15): Long {
        val latRad = Math.toRadians(lat)
        val lngRad = Math.toRadians(lng)
        val x = cos(latRad) * cos(lngRad)
        val y = cos(latRad) * sin(lngRad)
        val z = sin(latRad)

        // The face is the axis the point leans most along.
        val ax = abs(x); val ay = abs(y); val az = abs(z)
        // On a tie the later axis wins.
        var face = if (ax > ay) { if (ax > az) 0 else 2 } else { if (ay > az) 1 else 2 }
        // Faces 3 to 5 are the negative x, y and z directions.
        if (doubleArrayOf(x, y, z)[face] < 0) face += 3
        // Project onto the face: divide by the dominant component.
        val (u, v) = when (face) {
            0 -> y / x to z / x
            1 -> -x / y to z / y
            2 -> -x / z to -y / z
            3 -> z / x to y / x
            4 -> z / y to -x / y
            else -> -y / z to -x / z
        }
        val si = stToIJ(uvToST(u))
        val sj = stToIJ(uvToST(v))

        // Position along the Hilbert curve: map four bits of i and j at a time.
        var pos = face.toLong() shl 60
        // Odd faces start with the axes swapped.
        var orientation = face and SWAP
        // k runs 28, 24, ... 0, and each step adds 8 position bits at bit 2k.
        var k = 7 * LOOKUP_BITS
        while (k >= 0) {
            val ij = (((si ushr k) and 0xF) shl LOOKUP_BITS) + ((sj ushr k) and 0xF)
            val result = lookupPos[(ij shl 2) + orientation]
            pos = pos or (((result ushr 2).toLong()) shl (k * 2))
            orientation = result and 0x03
            k -= LOOKUP_BITS
        }
        // The level marker bit: lowest set bit at the node's depth, clear below.
        val lsb = 1L shl ((MAX_LEVEL - level) * 2)
        // pos*2+1 puts the face in bits 61 to 63 and the marker at bit 0. "and -lsb" clears the
        // bits below the marker and "or lsb" sets it, so level 15 leaves bit 30 as the lowest set
        // bit. Levels 0 to 30 place it at bits 60 down to 0.
        return (pos * 2 + 1) and -lsb or lsb
    }

    // Quadratic projection: equal-sized cells out of a cube face.
    private fun uvToST(uv: Double): Double =
        if (uv >= 0) 0.5 * sqrt(1 + 3 * uv) else 1 - 0.5 * sqrt(1 - 3 * uv)
    private fun stToIJ(st: Double): Int =
        floor((1L shl MAX_LEVEL).toDouble() * st).toInt().coerceIn(0, (1 shl MAX_LEVEL) - 1)
}
