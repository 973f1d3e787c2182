package com.eldaro.launcher

/** De dónde arranca el servidor. */
enum class ServerMode(val key: String) {
    /** Servidor dentro de la propia app. Es el default. */
    EMBEDDED("embedded"),

    REMOTE("remote"),

    ONLINE("online"),

    /** Sin servidor. */
    OFF("off");

    /**
     * of() matches keys exactly and case-sensitively; the first entry with an equal key wins.
     */
    companion object {
        /** Modo con esa clave; si no hay ninguno, [EMBEDDED]. */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: EMBEDDED
    }
}
