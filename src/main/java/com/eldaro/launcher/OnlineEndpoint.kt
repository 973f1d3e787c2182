package com.eldaro.launcher

/** A validated host + port for connecting to a remote Eldaro server. */
data class OnlineEndpoint(val host: String, val port: Int) {
    val display: String get() = "$host:$port"

    companion object {
        const val DEFAULT_PORT = 8888

        /**
         * Parse a user-entered endpoint. Accepts "203.0.113.4", "203.0.113.4:8888",
         * a leading "http://" or "https://", and drops any path. The host must be
         * an IPv4 literal.
         */
        fun parse(text: String): OnlineEndpoint? {
            var s = text.trim().lowercase()
            for (scheme in listOf("http://", "https://")) {
                if (s.startsWith(scheme)) s = s.removePrefix(scheme)
            }
            s = s.substringBefore('/')
            val parts = s.split(':')
            if (parts.size !in 1..2) return null
            val octets = parts[0].split('.')
            if (octets.size != 4) return null
            for (o in octets) {
                if (o.isEmpty() || o.length > 3 || !o.all { it.isDigit() } || o.toInt() > 255) return null
            }
            val port = if (parts.size == 2) {
                parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            } else DEFAULT_PORT
            val host = octets.joinToString(".") { it.toInt().toString() }
            return OnlineEndpoint(host, port)
        }
    }
}
