package com.eldaro.launcher.ui

import android.content.Context
import com.eldaro.launcher.world.OSMImport
import java.net.HttpURLConnection
import java.net.URL

/** How large the OSM download is, for the confirmation prompt.
 * Falls back to "an unknown amount" if the server gives no size. */
internal fun downloadSizeText(url: URL, context: Context): String {
  // If the URL reports no size, try OSMImport's dated extract URL instead.
  val direct = linkLength(url)
  // Both 0 and -1 count as no size; a null dated extract yields -1.
  val len = if (direct > 0) direct
    else OSMImport.datedExtract(url)?.let(::linkLength) ?: -1L
  return if (len > 0) size(context, len) else "an unknown amount"
}

/** The content length of a URL as the server reports it to a HEAD request.
 *  -1 if the server gives none or the request fails. */
private fun linkLength(url: URL): Long {
  return try {
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "HEAD"
    // Only the connection wait is limited, to 10 seconds.
    conn.connectTimeout = 10_000
    // Any status other than 200, redirects included, reports no size.
    val len = if (conn.responseCode == 200) conn.contentLengthLong else -1L
    conn.disconnect()
    len
  } catch (e: Exception) {
    -1L
  }
}
