package com.jalrafen.messenger.transport

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/**
 * Minimal RFC 5389 STUN client — only the Binding Request / Binding Success
 * Response pair needed to discover our reflexive (public NAT-mapped)
 * address.  No authentication, no long-term credentials, no TURN.
 *
 * Default servers are Google's public STUN endpoints.  Falls back to
 * Cloudflare's if Google fails.
 */
object StunClient {

    /** A discovered public address as seen by the STUN server. */
    data class PublicAddress(val host: String, val port: Int) {
        override fun toString(): String = "$host:$port"
    }

    class StunException(message: String) : Exception(message)

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Send a STUN Binding Request from [localPort] and return the public
     * address reported by the first reachable server.
     *
     * Blocks up to [timeoutMs] milliseconds per server.  Throws
     * [StunException] on failure.
     */
    fun discover(
        localPort: Int,
        servers: List<Pair<String, Int>> = DEFAULT_SERVERS,
        timeoutMs: Int = 3000
    ): PublicAddress {
        var lastErr: Throwable? = null
        for ((host, port) in servers) {
            // Any failure moves on to the next server, including timeouts, unresolvable hosts and
            // malformed responses.
            try {
                return query(host, port, localPort, timeoutMs)
            } catch (t: Throwable) {
                lastErr = t
            }
        }
        /**
         * Only the last server's error is reported. With an empty server list, the message ends in
         * "null".
         */
        throw StunException("all STUN servers failed: ${lastErr?.message}")
    }

    // ------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------

    private fun query(serverHost: String, serverPort: Int, localPort: Int, timeoutMs: Int): PublicAddress {
        // Binding the given local port means the reported mapping belongs to that port. The socket
        // is closed in finally, leaving the port free for the caller.
        val socket = DatagramSocket(localPort)
        try {
            socket.soTimeout = timeoutMs

            val txId = ByteArray(12)
            // A fresh random transaction ID per query lets parseBindingResponse reject replies
            // meant for other requests.
            SecureRandom().nextBytes(txId)
            val req = buildBindingRequest(txId)

            val serverAddr = InetSocketAddress(InetAddress.getByName(serverHost), serverPort)
            DatagramPacket(req, req.size, serverAddr).let { socket.send(it) }

            // A longer datagram is truncated to the buffer, and resp.length is the number of bytes
            // stored.
            val buf = ByteArray(1500)
            val resp = DatagramPacket(buf, buf.size)
            // Blocks at most timeoutMs, then throws, and discover moves on to the next server.
            socket.receive(resp)

            return parseBindingResponse(buf, resp.length, txId)
        } finally {
            runCatching { socket.close() }
        }
    }

    // RFC 5389 §6 message header (20 bytes):
    //   0..1  Message Type (binding = 0x0001)
    //   2..3  Message Length (attributes length; 0 for our request)
    //   4..7  Magic Cookie (0x2112A442 — fixed)
    //   8..19 Transaction ID (96 bits, random)
    private fun buildBindingRequest(txId: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
        b.putShort(MSG_BINDING_REQUEST)
        b.putShort(0)
        b.putInt(MAGIC_COOKIE)
        b.put(txId)
        return b.array()
    }

    private fun parseBindingResponse(buf: ByteArray, len: Int, expectedTxId: ByteArray): PublicAddress {
        if (len < 20) throw StunException("response too short")
        val b = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN)
        val msgType = b.short
        // Masked to read the 16-bit length as unsigned, giving a range of 0..65535.
        val msgLen = b.short.toInt() and 0xFFFF
        val magic = b.int
        if (magic != MAGIC_COOKIE) throw StunException("bad magic cookie")
        val txId = ByteArray(12); b.get(txId)
        // Cookie and transaction ID are checked before the type, so unrelated datagrams are
        // rejected first.
        if (!txId.contentEquals(expectedTxId)) throw StunException("transaction ID mismatch")
        if (msgType != MSG_BINDING_SUCCESS) {
            throw StunException("unexpected response type 0x${"%04x".format(msgType.toInt() and 0xFFFF)}")
        }
        // Walk attributes.
        val attrEnd = 20 + msgLen
        // The attribute area must lie within the bytes actually received.
        if (attrEnd > len) throw StunException("attributes truncated")
        while (b.position() < attrEnd) {
            val attrType = b.short
            val attrLen = b.short.toInt() and 0xFFFF
            // An attribute that claims more bytes than were received makes the position jump past
            // the limit. ByteBuffer.position then throws, and discover catches it.
            val attrStart = b.position()
            if (attrType == ATTR_XOR_MAPPED_ADDRESS) {
                return parseXorMappedAddress(b, attrLen, txId)
            }
            // Skip to next attribute (values are padded to 4-byte boundaries).
            b.position(attrStart + attrLen)
            // Rounds up to a multiple of 4: attrLen 5 gives pad 3, and attrLen 8 gives pad 0.
            val pad = (4 - (attrLen % 4)) % 4
            b.position(b.position() + pad)
        }
        throw StunException("XOR-MAPPED-ADDRESS attribute missing")
    }

    // XOR-MAPPED-ADDRESS (RFC 5389 §15.2):
    //   0     reserved
    //   1     address family (0x01 = IPv4, 0x02 = IPv6)
    //   2..3  X-Port  (port XOR'd with high 16 bits of magic cookie)
    //   4..7  X-Address (IPv4: XOR'd with full magic cookie)
    //   4..19 X-Address (IPv6: XOR'd with cookie||txid)
    private fun parseXorMappedAddress(b: ByteBuffer, attrLen: Int, txId: ByteArray): PublicAddress {
        if (attrLen < 8) throw StunException("XOR-MAPPED-ADDRESS too short")
        b.get()
        val family = b.get()
        // Example: X-Port 0x112B xor 0x2112 gives 0x3039, which is port 12345.
        val xPort = b.short.toInt() and 0xFFFF
        // XOR with the high 16 bits of the magic cookie (0x2112).
        val port = xPort xor 0x2112

        return when (family) {
            FAMILY_IPV4 -> {
                val xAddr = ByteArray(4); b.get(xAddr)
                val cookie = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)
                val addr = ByteArray(4)
                // Example: X-Address E1 12 A6 43 xor 21 12 A4 42 gives C0 00 02 01, which is
                // 192.0.2.1.
                for (i in 0..3) addr[i] = (xAddr[i].toInt() xor cookie[i].toInt()).toByte()
                // Kotlin bytes are signed, so each one is masked with 0xFF to print as 0..255.
                PublicAddress("${addr[0].toInt() and 0xFF}.${addr[1].toInt() and 0xFF}.${addr[2].toInt() and 0xFF}.${addr[3].toInt() and 0xFF}", port)
            }
            FAMILY_IPV6 -> {
                val xAddr = ByteArray(16); b.get(xAddr)
                // XOR key: magic cookie followed by the transaction ID.
                val key = ByteArray(16)
                key[0] = 0x21; key[1] = 0x12; key[2] = 0xA4.toByte(); key[3] = 0x42
                for (i in 0 until 12) key[i + 4] = txId[i]
                val addr = ByteArray(16)
                for (i in 0 until 16) addr[i] = (xAddr[i].toInt() xor key[i].toInt()).toByte()
                PublicAddress(InetAddress.getByAddress(addr).hostAddress ?: "::", port)
            }
            else -> throw StunException("unknown address family $family")
        }
    }

    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------

    private const val MAGIC_COOKIE = 0x2112A442
    private const val MSG_BINDING_REQUEST: Short = 0x0001
    private const val MSG_BINDING_SUCCESS: Short = 0x0101
    private const val ATTR_XOR_MAPPED_ADDRESS: Short = 0x0020
    private const val FAMILY_IPV4: Byte = 0x01
    private const val FAMILY_IPV6: Byte = 0x02

    val DEFAULT_SERVERS = listOf(
        "stun.l.google.com" to 19302,
        "stun1.l.google.com" to 19302,
        "stun.cloudflare.com" to 3478
    )
}
