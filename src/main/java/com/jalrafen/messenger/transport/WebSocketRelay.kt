/*
 * Keeps one OkHttp WebSocket open to a room on a list of relay servers, passing each received
 * binary frame to a callback and queueing outgoing frames while no socket is in use. A failure
 * before or during a connection moves on to the next URL. When the list runs out, or an open
 * socket closes, a reconnect is scheduled from the first URL with a doubling delay. running marks
 * a socket being opened or open, desired marks that the caller still wants one, and generation
 * lets listeners of replaced sockets ignore their own close or failure. disconnect clears desired
 * so no reconnect follows.
 */
package com.jalrafen.messenger.transport

import android.util.Log
import com.jalrafen.messenger.data.RelayConfig
import java.net.Proxy
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class WebSocketRelay(
    private val relayUrls: List<String> = RelayConfig.SERVERS,
    private val onMessage: (ByteArray) -> Unit,
    private val onConnected: () -> Unit = {},
    private val onDisconnected: (String) -> Unit = {},
    private val onError: (String) -> Unit = {},
) {
    private var webSocket: WebSocket? = null
    // Turned on by compareAndSet before an attempt starts, and off when every URL fails, the
    // current socket closes, or disconnect runs.
    private val running = AtomicBoolean(false)
    private val desired = AtomicBoolean(false)
    /** Raised by each connect that opens a socket; the sockets of earlier ones are then stale. */
    private val generation = AtomicInteger(0)
    private val sendQueue = mutableListOf<ByteArray>()
    private var currentUrlIndex = 0
    private var roomId: String = ""
    // Delay for the next scheduled reconnect; reset to 2000 by connect and by every successful
    // open.
    private var backoffMs = 2000L
    private val reconnectExec: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "calli-relay-reconnect").apply { isDaemon = true }
        }

    fun connect(roomId: String) {
        this.roomId = roomId
        desired.set(true)
        // While an attempt is already running, a second call only records the new roomId and
        // desired; the live socket keeps its old room, and only a later scheduled reconnect uses
        // the new one.
        if (!running.compareAndSet(false, true)) return
        generation.incrementAndGet()
        backoffMs = 2000L
        currentUrlIndex = 0
        connectToUrl(currentUrlIndex, roomId)
    }

    // Hosts parsed from relayUrls; URLs that fail to parse or have no host are dropped by
    // mapNotNull.
    private val allowedHosts: Set<String> by lazy {
        relayUrls.mapNotNull { url ->
            try { URI(url).host } catch (_: Exception) { null }
        }.toSet()
    }

    private val relayClient by lazy {
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // A TLS hostname must both be one of allowedHosts and pass the platform's default
        // verification.
        OkHttpClient.Builder()
            // Only accept certificates for the configured relay hosts
            .hostnameVerifier { hostname, session ->
                allowedHosts.contains(hostname) && defaultVerifier.verify(hostname, session)
            }
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(10, TimeUnit.SECONDS)
            // No read timeout; liveness is kept by the ping interval
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    private fun scheduleReconnect() {
        if (!desired.get()) return
        val delayMs = backoffMs
        // Delays run 2000, 4000, 8000, 16000, then 30000 for every later attempt, since 32000 is
        // capped.
        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        Log.i(TAG, "Reconnecting to relay in ${delayMs}ms")
        try {
            reconnectExec.schedule({
                // The compareAndSet skips this attempt if another connect started during the
                // delay; the restart is always at index 0 with the current roomId field.
                if (desired.get() && running.compareAndSet(false, true))
                    connectToUrl(0, roomId)
            }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
        }
    }

    private fun connectToUrl(urlIndex: Int, roomId: String) {
        if (urlIndex >= relayUrls.size) {
            running.set(false)
            onError("All relay servers failed (tried ${relayUrls.size})")
            return
        }

        val baseUrl = relayUrls[urlIndex]
        val url = "$baseUrl?room=$roomId"
        Log.i(TAG, "Connecting to relay [${urlIndex + 1}/${relayUrls.size}]: $url")

        val request = Request.Builder().url(url).build()
        // Captured per socket so its listener can tell whether a later connect has replaced it.
        val gen = generation.get()
        webSocket = relayClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "Relay connected (server=$baseUrl, room=${roomId.take(8)}...)")
                backoffMs = 2000L
                onConnected()
                // Frames queued by send go out in their original order after onConnected, under
                // the same lock send uses.
                synchronized(sendQueue) {
                    for (msg in sendQueue) ws.send(msg.toByteString())
                    sendQueue.clear()
                }
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                val data = bytes.toByteArray()
                Log.d(TAG, "Relay received ${data.size} bytes")
                try {
                    onMessage(data)
                } catch (t: Throwable) {
                    Log.e(TAG, "onMessage error: ${t.message}")
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Relay closing: $code $reason")
                // Answers the server's close with the normal code 1000, which lets onClosed
                // follow.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Relay closed: $code $reason")
                // The close of a socket that a later connect replaced leaves the live one alone.
                if (gen != generation.get()) return
                running.set(false)
                onDisconnected("$code: $reason")
                if (desired.get()) scheduleReconnect()
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "Relay failure on $baseUrl: ${t.message}")
                if (gen != generation.get()) return
                // Failover only happens here; a socket that opened and later closes goes through
                // onClosed and restarts from index 0.
                val nextIndex = urlIndex + 1
                if (nextIndex < relayUrls.size) {
                    Log.i(TAG, "Trying next relay server [${nextIndex + 1}/${relayUrls.size}]...")
                    connectToUrl(nextIndex, roomId)
                } else {
                    running.set(false)
                    onError("All relay servers failed: ${t.message}")
                    if (desired.get()) scheduleReconnect()
                }
            }
        })
    }

    fun send(data: ByteArray): Boolean {
        val ws = webSocket
        // While running, a frame goes straight to the socket even if it has not opened yet, and
        // OkHttp's result is returned; otherwise up to 100 frames are queued, extra ones are
        // dropped, and false is returned.
        return if (ws != null && running.get()) {
            ws.send(data.toByteString())
        } else {
            synchronized(sendQueue) {
                if (sendQueue.size < 100) sendQueue.add(data)
            }
            false
        }
    }

    fun disconnect() {
        desired.set(false)
        running.set(false)
        // desired is already false, so this socket's onClosed reports the disconnect without
        // scheduling a reconnect.
        webSocket?.close(1000, "user disconnect")
        webSocket = null
        synchronized(sendQueue) { sendQueue.clear() }
    }

    fun isConnected() = running.get()

    companion object {
        private const val TAG = "WebSocketRelay"

        fun roomId(myPubHex: String, peerPubHex: String): String {
            // Ordering the two keys makes both peers hash the same string, e.g. ("b","a") and
            // ("a","b") both give "calli-relay-v3:ab".
            val sorted = if (myPubHex <= peerPubHex) myPubHex + peerPubHex else peerPubHex + myPubHex
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(("calli-relay-v3:$sorted").toByteArray())
            // The first 16 digest bytes become 32 lowercase hex characters.
            return hash.take(16).joinToString("") { "%02x".format(it) }
        }
    }
}
