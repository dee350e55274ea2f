/*
 * Posts the pairing data as JSON to a relay endpoint for the given room hash, and ignores every
 * failure, so callers never see an error.
 */
package com.jalrafen.messenger

import com.jalrafen.messenger.pairing.PairingData
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readBytes

private suspend fun postPairingData(roomHash: String, pairingData: PairingData) {
    try {
        val url = URL("https://pairing.example/relay-api/pair-signal?room=$roomHash")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.write(pairingData.toJson().toByteArray())
        // Reading the response makes the request complete; an HTTP error status throws here and is
        // swallowed.
        conn.inputStream.readBytes()
    } catch (_: Exception) { /* best-effort; failures are ignored */ }
}
