package com.eldaro.launcher.world

import com.eldaro.launcher.AtomicFile
import com.eldaro.launcher.Paths
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun writeConvertedPack(
    id: String,
    name: String,
    region: String,
    dest: File,
    summary: OSMImport.Summary,
) {
    // Size and hash are read from dest, so dest must be fully written first; converted packs
    // always have biomes false.
    val pack = WorldPack(
        id = id,
        name = name,
        region = region,
        file = dest.name,
        bytes = dest.length(),
        sha256 = WorldPacks.sha256(dest),
        forts = summary.forts,
        gyms = summary.gyms,
        biomes = false,
        built = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US,
        ).format(Date()),
    )
    // The manifest is saved in worldDir as <id>.json.
    AtomicFile.write(File(Paths.worldDir, "$id.json"), pack.toJson().toString())
}
