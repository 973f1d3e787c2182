/*
 * Declares every mod once, as titled sections whose order is display order, and derives from them
 * a flat list and a lookup by key. ModsConfig reads this catalog to build its defaults from each
 * descriptor's defaultOn, to fill in mods missing from mods.json and to drop stored keys the
 * catalog does not name. The requires lists here drive the dependency check in
 * ModsConfig.isEffectivelyOn.
 */
package com.eldaro.launcher.mods

/**
 * The whole mod catalog, grouped into sections, declared once. Section and
 * mod order is display order.
 */
object ModsCatalog {

    // Value keys for night music's start and end hours.
    const val NIGHT_START_HOUR = "night_start_hour"
    /**
     * These are not mod keys: they index ModsConfig.values, which holds Doubles, so they never
     * appear in all or in the on/off map.
     */
    const val NIGHT_END_HOUR = "night_end_hour"

    /**
     * Keys are what mods.json stores, so renaming one makes load drop the saved state and fall
     * back to defaultOn. A requires entry must name another key here and must not lead back to
     * itself, because isEffectivelyOn follows requires recursively; for example, weather_rain3d
     * counts as off whenever weather is off.
     */
    val sections: List<ModSection> = listOf(
        ModSection(
            title = "Gameplay",
            mods = listOf(
                ModDescriptor(
                    "quick_catch", "Quick Catch",
                    "Keeps the Run button on screen for the whole throw, so you can leave the encounter mid-catch.",
                ),
                ModDescriptor(
                    "mass_transfer", "Mass Transfer",
                    "Long-press in storage to select and transfer pokemon.",
                ),
                ModDescriptor(
                    "appraisal_ivs", "IVs in Appraise",
                    "Puts the Attack/Defense/Stamina numbers in the appraisal text.",
                ),
                ModDescriptor(
                    "shiny", "Shinies",
                    "Shiny encounters with their recoloured models, and \"Shiny\" after the name in storage.",
                ),
                ModDescriptor(
                    "research", "Research",
                    "Binoculars button on the map, the research screens and the All Events calendar. Unlocks at trainer level 5.",
                ),
                ModDescriptor(
                    "launcher_button", "Back to Launcher",
                    "A Back to Launcher option at the bottom of the game's Settings that brings the launcher to the front.",
                ),
            ),
        ),
        ModSection(
            title = "Movement",
            mods = listOf(
                ModDescriptor(
                    "gps", "Location spoofing",
                    "A joystick on the map: switch GPS on, then hold an arrow to walk, bike or drive from where you are.",
                    defaultOn = false,
                ),
            ),
        ),
        ModSection(
            title = "Presentation",
            mods = listOf(
                ModDescriptor(
                    "night_music", "Night Music",
                    "Swaps the map music after dark. Hours set below.",
                ),
                ModDescriptor(
                    "sound_packs", "Sound Packs",
                    "Plays your own music and effect files from the pack folder. Pick a pack in the game's Settings > About.",
                ),
                ModDescriptor(
                    "fps60", "60 FPS",
                    "Unlocks the frame rate, because the game caps at 30. Smoother, but older phones get hot and can stutter.",
                    defaultOn = false,
                ),
                ModDescriptor(
                    "weather", "Weather",
                    "Real local weather in the 3D scene: fog and haze on the map and in catches.",
                ),
                ModDescriptor(
                    "weather_rain3d", "Rain, Snow and Wind",
                    "Falling rain with ripples, snow and gusts drawn in the 3D world, on the map and in catches.",
                    requires = listOf("weather"),
                ),
            ),
        ),
    )

    /**
     * Flattened in section order and built once, when the object is initialised. It must stay
     * below sections, because Kotlin initialises properties from top to bottom.
     */
    val all: List<ModDescriptor> = sections.flatMap { it.mods }

    /**
     * Scans all linearly and returns null for an unknown key; with duplicate keys, the first in
     * display order wins. isEffectivelyOn treats null as having no requirements.
     */
    fun descriptor(key: String): ModDescriptor? = all.find { it.key == key }
}
