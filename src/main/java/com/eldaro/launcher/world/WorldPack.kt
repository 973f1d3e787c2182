/*
 * Holds the metadata for one world pack and converts it to and from a JSON object. The nullable
 * fields are left out of the JSON when null, and from reads them back as null, so they survive a
 * round trip.
 */
package com.eldaro.launcher.world

import org.json.JSONException
import org.json.JSONObject

data class WorldPack(
    val id: String,
    val name: String,
    val region: String,
    val file: String,
    val bytes: Long,
    val sha256: String,
    val forts: Int,
    val gyms: Int?,
    val biomes: Boolean?,
    val built: String?,
) {
    /**
     * Putting a null value removes that key, so gyms, biomes and built appear only when they are
     * set.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("region", region)
            .put("file", file)
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("forts", forts)
            .put("gyms", gyms)
            .put("biomes", biomes)
            .put("built", built)

    companion object {
        // Throws if id, name or file is missing. Other required fields fall back to the library's
        // opt defaults. A nullable field is read only when it is present and not JSON null, so
        // absence is kept as null.
        @Throws(JSONException::class)
        fun from(o: JSONObject): WorldPack =
            WorldPack(
                id = o.getString("id"),
                name = o.getString("name"),
                region = o.optString("region"),
                file = o.getString("file"),
                bytes = o.optLong("bytes"),
                sha256 = o.optString("sha256"),
                forts = o.optInt("forts"),
                gyms = if (o.has("gyms") && !o.isNull("gyms")) o.optInt("gyms") else null,
                biomes = if (o.has("biomes") && !o.isNull("biomes")) o.optBoolean("biomes") else null,
                built = if (o.has("built") && !o.isNull("built")) o.optString("built") else null,
            )
    }
}
