package com.jalrafen.messenger.transport

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** The direct path: one UDP socket bound to [localPort] that talks to one peer. */
class UdpTransport(
    private val localPort: Int,
    private val peerHost: String,
    private val peerPort: Int,
    private val onFrame: (ByteArray) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    @Volatile private var socket: DatagramSocket? = null
    // Sends leave the caller's thread (often the main thread) in the order they were made.
    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "calli-udp-tx").apply { isDaemon = true } }

    fun start() {
        val s = DatagramSocket(null)
        s.reuseAddress = true
        s.bind(InetSocketAddress(localPort))
        socket = s
        thread(name = "calli-udp-rx", isDaemon = true) {
            val buf = ByteArray(65535)
            while (!s.isClosed) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    s.receive(packet)
                    onFrame(buf.copyOf(packet.length))
                } catch (t: Throwable) {
                    if (!s.isClosed) onError(t)
                }
            }
        }
    }

    fun send(data: ByteArray) {
        val s = socket ?: return
        sender.execute {
            try {
                s.send(DatagramPacket(data, data.size, InetSocketAddress(InetAddress.getByName(peerHost), peerPort)))
            } catch (t: Throwable) {
                if (!s.isClosed) onError(t)
            }
        }
    }

    fun close() {
        socket?.close()
        socket = null
        sender.shutdown()
    }
}
