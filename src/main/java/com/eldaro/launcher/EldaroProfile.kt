/*
 * Polls a game server on the same machine for the signed-in player's leaderboard standing and
 * publishes the result as read-only state flows. start runs a loop on the launcher scope that
 * calls refresh every 15 seconds. Each refresh launches its own coroutine, fetches JSON from the
 * local plain port, and either fills the trainer, rank, board size and invite flows or clears them
 * with a note. Outside online mode, refresh clears everything without sending a request.
 */
package com.eldaro.launcher

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The player's account and place on the server's standing.
 *
 * It talks to the co-resident server's standing API, so it only runs
 * while the server is in online mode.
 */
object EldaroProfile {
    const val DEFAULT_SITE = "https://profile-site.example"
    private const val EVERY_MS = 15_000L

    /**
     * When the server omits them, coins, level and masterBallAt default to 500, 5 and 5.
     */
    data class Invite(
        val url: String,
        val invited: Int,
        val counted: Int,
        val coins: Int,
        val level: Int,
        val masterBallAt: Int
    )

    private val _trainer = MutableStateFlow<String?>(null)
    val trainer: StateFlow<String?> = _trainer
    private val _rank = MutableStateFlow<Int?>(null)
    val rank: StateFlow<Int?> = _rank
    private val _boardSize = MutableStateFlow(0)
    val boardSize: StateFlow<Int> = _boardSize
    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note
    private val _invite = MutableStateFlow<Invite?>(null)
    val invite: StateFlow<Invite?> = _invite

    /**
     * Read on every access, so changed settings apply on the next refresh.
     */
    private val prefs get() = Launcher.prefs.value
    private var loop: Job? = null

    val siteURL: String
        get() {
            val raw = prefs.profileSiteURL.trim()
                // Blank settings, or ones naming this address, fall back to the default site.
                .ifEmpty { DEFAULT_SITE }.takeUnless { "203.0.113.78" in it } ?: DEFAULT_SITE
            return (if ("://" in raw) raw else "http://$raw").trimEnd('/')
        }

    val isAvailable: Boolean get() = prefs.serverMode == ServerMode.ONLINE

    fun start() {
        // Keeps a second polling loop from starting while one is active.
        if (loop?.isActive == true) return
        loop = Launcher.scope.launch {
            while (isActive) {
                // refresh only launches its request and returns, so the delay runs from launch to
                // launch, not after each response.
                refresh()
                delay(EVERY_MS)
            }
        }
    }

    /** Poll the co-resident server for the signed-in player's standing. */
    fun refresh() {
        if (!isAvailable) {
            clear(null)
            return
        }
        val url = "http://127.0.0.1:${prefs.serverPlainPort}/eldaro/standing"
        Launcher.scope.launch {
            val (status, j) = get(url)
                ?: return@launch
            // The mode is checked again because it may have changed while the request was in
            // flight.
            if (!isAvailable) {
                clear(null)
                return@launch
            }
            if (status == 200 && j.optBoolean("ok")) {
                _trainer.value = j.optString("username").ifEmpty { null }
                // A missing or JSON-null rank becomes null rather than 0.
                _rank.value = if (j.has("rank") && !j.isNull("rank")) j.optInt("rank") else null
                _boardSize.value = j.optInt("total", 0)
                _note.value = null
                // An invite exists only when the referral has a non-empty code, which is
                // URL-encoded into the link.
                _invite.value = j.optJSONObject("referral")?.let { r ->
                    r.optString("code").takeIf { it.isNotEmpty() }?.let { code ->
                        Invite(
                            "$siteURL/register.html?ref=${URLEncoder.encode(code, "UTF-8")}",
                            r.optInt("invited"), r.optInt("counted"),
                            r.optInt("coinsPerFriend", 500), r.optInt("level", 5),
                            r.optInt("masterBallAt", 5)
                        )
                    }
                }
            } else {
                // A 404 gets a fixed note; other failures show the server's error text or a
                // generic one.
                clear(if (status == 404) "This server has no leaderboard."
                else j.optString("error").ifEmpty { "No leaderboard right now." })
            }
        }
    }

    private fun clear(note: String?) {
        _trainer.value = null; _rank.value = null; _boardSize.value = 0
        _invite.value = null; _note.value = note
    }

    private suspend fun get(url: String): Pair<Int, JSONObject>? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            val status = conn.responseCode
            // Error responses are read from errorStream so their JSON body can still be parsed.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().decodeToString() }.orEmpty()
            conn.disconnect()
            // A body that won't parse becomes an empty object, so "ok" is false and refresh takes
            // the clear path.
            status to (try { JSONObject(text) } catch (_: Exception) { JSONObject() })
        } catch (_: Exception) {
            null
        }
    }
}
