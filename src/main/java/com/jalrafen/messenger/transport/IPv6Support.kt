package com.jalrafen.messenger.transport

import android.util.Log
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * IPv6 address detection and address formatting helpers.
 *
 * Detects a global IPv6 address on the device so that peers
 * can connect directly on networks with IPv6.
 */
object IPv6Support {

    private const val TAG = "IPv6"

    /**
     * Get the first global IPv6 address on the device, without any zone suffix.
     * Returns null if no public IPv6 address is available.
     */
    fun getGlobalIPv6(): String? {
        return try {
            val allAddresses = mutableListOf<Inet6Address>()

            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(iface.inetAddresses)) {
                    // Prefix checks back up the flags: fe80 is link-local and fc/fd are
                    // unique-local ranges, which isSiteLocalAddress does not cover.
                    if (addr is Inet6Address &&
                        !addr.isLoopbackAddress &&
                        !addr.isLinkLocalAddress &&
                        !addr.isSiteLocalAddress &&
                        !addr.getHostAddress().startsWith("fe80") &&
                        !addr.getHostAddress().startsWith("fd") &&
                        !addr.getHostAddress().startsWith("fc")
                    ) {
                        allAddresses.add(addr)
                    }
                }
            }

            // Interface order decides which address wins when several qualify; nothing ranks them.
            val global = allAddresses.firstOrNull()

            if (global != null) {
                // Java may append a scope such as "%wlan0" to an IPv6 literal; only the part
                // before the first '%' is returned.
                val result = global.hostAddress?.split("%")?.first()
                Log.i(TAG, "Global IPv6 found: $result")
                result
            } else {
                Log.i(TAG, "No global IPv6 address available")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "IPv6 detection failed: ${e.message}")
            null
        }
    }

    /**
     * Format an IPv6 address with a port.
     * Wraps in brackets: [2001:db8::1]:7879
     */
    fun formatAddress(ipv6: String, port: Int): String {
        return "[$ipv6]:$port"
    }

    /**
     * Parse an IPv6 address from bracket notation.
     * "[2001:db8::1]:7879" → Pair("2001:db8::1", 7879)
     */
    fun parseAddress(addr: String): Pair<String, Int>? {
        // Greedy (.+) takes everything up to the last "]:", so colons inside the address stay in
        // the host part.
        val regex = Regex("""\[(.+)\]:(\d+)""")
        val match = regex.matchEntire(addr) ?: return null
        val ip = match.groupValues[1]
        // A port of too many digits overflows Int and yields null instead of an exception; the
        // range 0..65535 is not checked.
        val port = match.groupValues[2].toIntOrNull() ?: return null
        return ip to port
    }

    /**
     * Check if two devices can connect directly via IPv6.
     * Both addresses must be present and in bracket notation.
     */
    fun canConnectDirect(myAddr: String?, peerAddr: String?): Boolean {
        // This checks only that both strings look bracketed, not that either parses or is
        // reachable.
        return myAddr != null && peerAddr != null &&
                myAddr.startsWith("[") && peerAddr.startsWith("[")
    }
}
