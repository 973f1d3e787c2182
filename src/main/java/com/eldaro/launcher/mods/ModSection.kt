/*
 * Groups a titled list of mod descriptors shown together as one catalog section.
 */
package com.eldaro.launcher.mods

data class ModSection(val title: String, val mods: List<ModDescriptor>)
