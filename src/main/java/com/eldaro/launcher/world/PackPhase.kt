/*
 * Sealed set of install phases; download and conversion report a fraction, failures carry a
 * message.
 */
package com.eldaro.launcher.world

/** Live state of an install/update. */
sealed interface PackPhase {
    data class Downloading(val fraction: Float) : PackPhase
    data object Verifying : PackPhase
    data class Converting(val fraction: Float, val text: String) : PackPhase
    data class Failed(val message: String) : PackPhase
}
