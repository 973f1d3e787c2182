package com.eldaro.launcher

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Writes a whole file or nothing: a crash never leaves half a file under the real name. */
object AtomicFile {
    /** Writes [text] to a sibling file, flushes it to disk, then renames it over [file]. */
    fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { out ->
            out.write(text.toByteArray())
            out.fd.sync()
        }
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("could not replace ${file.name}")
        }
    }
}
