/*
 * Imports a pack from a content Uri: converts a stream opened from it, reports any failure through
 * OSMImport.finish, and always clears the running entry and rescans.
 */
package com.eldaro.launcher.world

import android.content.Context
import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun importFromUriJob(
    id: String,
    name: String,
    file: String,
    cancelled: AtomicBoolean,
    context: Context,
    uri: Uri,
    size: Long,
) {
    try {
        OSMImport.convertInto(id, name, "", file, cancelled) {
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw OSMImport.Failure("Could not open the file.")
            // Pairs the stream with the caller's size; region is passed empty.
            stream to size
        }
    } catch (e: Exception) {
        OSMImport.finish(id, name, e)
    } finally {
        OSMImport.running.remove(id)
        WorldPacks.rescan()
    }
}
