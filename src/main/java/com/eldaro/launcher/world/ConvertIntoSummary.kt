/*
 * Converts the input into dest through OSMImport.convert, publishing progress as Converting phases
 * for id and polling cancelled as the stop check.
 */
package com.eldaro.launcher.world

import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal suspend fun convertIntoSummary(
    open: () -> Pair<InputStream, Long>,
    dest: File,
    name: String,
    region: String,
    lastSent: Ref.FloatRef,
    id: String,
    cancelled: AtomicBoolean,
): OSMImport.Summary = OSMImport.convert(open, dest, name, region,
    { frac, detail ->
        // Only report progress in steps of at least 1%, or near the end
        if (frac - lastSent.element >= 0.01f || frac >= 0.97f) {
            // The sent fraction is stored before publishing, so 0.405 after 0.40 is skipped while
            // 0.42 is sent.
            lastSent.element = frac
            WorldPacks.setPhase(id, PackPhase.Converting(frac, detail))
        }
    },
    { cancelled.get() })
