/*
 * Downloads url to local on the IO dispatcher, converts that file, reports failures through
 * OSMImport.finish, and finally deletes local, clears the running entry and rescans.
 */
package com.eldaro.launcher.world

import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFromUrlJob(
    id: String,
    name: String,
    region: String,
    cancelled: AtomicBoolean,
    local: File,
    url: URL,
) {
    try {
        val fetched = withContext(Dispatchers.IO) { downloadSource(url, local, id) }
        // Records the URL actually fetched, which may be the dated fallback.
        OSMImport.convertInto(id, name, region, fetched.toString(), cancelled) {
            local.inputStream() to local.length()
        }
    } catch (e: Exception) {
        OSMImport.finish(id, name, e)
    } finally {
        local.delete()
        OSMImport.running.remove(id)
        WorldPacks.rescan()
    }
}
