package com.eldaro.launcher.world

import com.eldaro.launcher.WSLog
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException

/** Download the extract, falling back to a dated extract when the
 *  download of the given URL fails. Returns the URL actually used. */
internal suspend fun downloadSource(url: URL, local: File, id: String): URL {
    val onProgress: (Float) -> Unit = {
        WorldPacks.setPhase(id, PackPhase.Downloading(it))
    }
    return try {
        WorldPacks.fetch(url, local, OSMImport.USER_AGENT, onProgress)
        url
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled job never retries with the fallback.
        if (e is CancellationException) throw e
        // With no dated extract, the original error propagates.
        val fallback = OSMImport.datedExtract(url) ?: throw e
        WSLog("world", "OSM import: ${e.message} -- using " +
            fallback.path.substringAfterLast('/'))
        // Both fetches write to the same local file; a failure here propagates.
        WorldPacks.fetch(fallback, local, OSMImport.USER_AGENT, onProgress)
        fallback
    }
}
