/*
 * Fetches a URL's whole response body as text, and fails if connecting or reading takes longer
 * than five seconds.
 */
package com.jalrafen.messenger

import java.net.HttpURLConnection
import java.net.URL

private suspend fun readUrlText(url: URL): String {
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = 5000
    conn.readTimeout = 5000
    return conn.inputStream.bufferedReader().readText()
}
