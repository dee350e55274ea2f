package com.jalrafen.messenger.data

import java.security.MessageDigest

/** A known peer; the id is derived from its public key. */
data class Contact(
    val id: String,
    val publicKeyHex: String,
    val displayName: String,
    val blocked: Boolean = false,
    val lastHost: String,
    val lastPort: Int,
    val lastSeenAt: Long,
    val phoneNumber: String? = null,
    val disappearingTtlSec: Int = 0,
    /** Safety number the user verified with this peer, if any. */
    val verifiedSafetyNumber: String? = null,
) {
    companion object {
        fun idFrom(publicKeyHex: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(publicKeyHex.lowercase().toByteArray(Charsets.UTF_8))
                .take(8).joinToString("") { "%02x".format(it) }

        fun createNew(publicKeyHex: String, displayName: String, lastHost: String, lastPort: Int): Contact =
            Contact(
                id = idFrom(publicKeyHex),
                publicKeyHex = publicKeyHex,
                displayName = displayName,
                lastHost = lastHost,
                lastPort = lastPort,
                lastSeenAt = System.currentTimeMillis(),
            )
    }
}
