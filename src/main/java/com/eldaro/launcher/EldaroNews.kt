package com.eldaro.launcher

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** The profile site's news, in the site's order, and when the full list was last read. */
object EldaroNews {
    data class Item(val title: String, val body: String, val at: Long, val link: String?)

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    private val _seenAt = MutableStateFlow(0L)
    /** The newest item's time (epoch ms) when the full list was last closed. */
    val seenAt: StateFlow<Long> = _seenAt

    private val seenFile: File get() = File(Paths.root, "news-seen")

    /** Fetches the news off the main thread; a failed fetch keeps the last list. */
    fun refresh() {
        _seenAt.value = maxOf(_seenAt.value, seenFile.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() ?: 0L)
        val url = "${EldaroProfile.siteURL}/api/news"
        Launcher.scope.launch {
            val fetched = withContext(Dispatchers.IO) {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000; conn.readTimeout = 10_000
                    try {
                        if (conn.responseCode != 200) null
                        else parse(conn.inputStream.use { it.readBytes().decodeToString() })
                    } finally { conn.disconnect() }
                } catch (e: Exception) {
                    null
                }
            }
            if (fetched != null) _items.value = fetched
        }
    }

    private fun parse(text: String): List<Item> {
        val array = JSONObject(text).getJSONArray("items")
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Item(o.optString("title"), o.optString("body"), o.optLong("at"),
                if (o.isNull("link")) null else o.optString("link"))
        }
    }

    /** The full list was read: nothing in it is new any more, now or after a restart. */
    fun markSeen() {
        val newest = _items.value.maxOfOrNull { it.at } ?: return
        if (newest <= _seenAt.value) return
        _seenAt.value = newest
        try {
            AtomicFile.write(seenFile, newest.toString())
        } catch (e: Exception) {
            WSLog("news", "could not save what was read: ${e.message}")
        }
    }
}
