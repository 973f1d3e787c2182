package com.eldaro.launcher.mods

/**
 * One mod. `requires` names keys that must be effectively on for this
 * one to count as on, e.g. rain/snow/wind requires the Weather mod.
 */
data class ModDescriptor(
    val key: String,
    val title: String,
    val blurb: String,
    val defaultOn: Boolean = true,
    val requires: List<String> = emptyList(),
)
