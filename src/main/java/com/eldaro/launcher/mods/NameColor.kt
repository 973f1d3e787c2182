package com.eldaro.launcher.mods

/** The name colour choices. Order is menu order. */
object NameColor {
    /** (ID, menu label, swatch color) per option, in menu order. */
    val options: List<Triple<String, String, Int>> = listOf(
        Triple("red", "Red", 0xFF4040),
        Triple("orange", "Orange", 0xFF9A1F),
        Triple("yellow", "Yellow", 0xFFE14D),
        Triple("gold", "Gold", 0xF2B705),
        Triple("green", "Green", 0x3CCF5A),
        Triple("lime", "Lime", 0xA6F03C),
        Triple("teal", "Teal", 0x1FBFA6),
        Triple("cyan", "Cyan", 0x3DE0FF),
        Triple("blue", "Blue", 0x3D8BFF),
        Triple("navy", "Navy", 0x2340A0),
        Triple("purple", "Purple", 0xA55CFF),
        Triple("pink", "Pink", 0xFF6FCF),
        Triple("magenta", "Magenta", 0xFF3DD6),
        Triple("brown", "Brown", 0xA0632D),
        Triple("white", "White", 0xFFFFFF),
        Triple("gray", "Gray", 0x9AA4AD),
        Triple("black", "Black", 0x111111),
        // Team colours.
        Triple("mystic", "Mystic", 0x3D8BFF),
        Triple("valor", "Valor", 0xFF3D3D),
        Triple("instinct", "Instinct", 0xFFD000),
    )

    /** The rainbow cycle: red, orange, yellow, green, blue, purple. */
    val rainbow: List<Int> =
        listOf(0xFF4040, 0xFF9A1F, 0xFFE14D, 0x3CCF5A, 0x3D8BFF, 0xA55CFF)
}
