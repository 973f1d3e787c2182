/*
 * Describes an installed pack: id, name, optional hash, byte size, bundled flag.
 */
package com.eldaro.launcher.world

data class InstalledPack(
    val id: String,
    val name: String,
    val sha256: String?,
    val bytes: Long,
    val bundled: Boolean,
)
