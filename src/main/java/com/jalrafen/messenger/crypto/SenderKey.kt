package com.jalrafen.messenger.crypto

import java.security.SecureRandom

/**
 * A Sender Key for group messaging.
 *
 * ### Design
 *
 * Each message key is derived deterministically from the current chain key, and the chain
 * key then ratchets forward:
 *
 * ```
 * chainKey₀ ──HKDF──> msgKey₀   (use for message 0)
 *     └──HKDF──> chainKey₁ ──HKDF──> msgKey₁   (use for message 1)
 *                    └──HKDF──> chainKey₂ ── ...
 * ```
 *
 * ### Key lifecycle
 *
 *  - **Ratchet** chain key forward after each message; the old chain key is zeroed.
 *  - **Wipe** zeroes the chain and signing keys.
 *
 * @property keyId Unique identifier for this sender key (8 random bytes, hex-encoded).
 * @property chainKey Current chain key (ratchets forward with each message).
 * @property signingKey Key from which the MAC key is derived.
 * @property counter Number of ratchet steps taken with this key.
 */
data class SenderKey(
    val keyId: String,
    val chainKey: ByteArray,
    val signingKey: ByteArray,
    val counter: Int = 0,
) {
    /**
     * Derive the next message key and advance the chain.
     *
     * @return A [Pair] of (new SenderKey with ratcheted chain, 32-byte message key).
     */
    fun ratchet(): Pair<SenderKey, ByteArray> {
        // The guard stops counter + 1 from overflowing. Once the counter hits Int.MAX_VALUE, every
        // further ratchet throws.
        if (counter == Int.MAX_VALUE) {
            throw SecurityException("sender key counter exhausted — key must be rotated")
        }
        
        // The chain key and the message key come from the same chain key but use different info
        // labels, so they are independent of each other.
        val nextChainKey = Hkdf.derive(chainKey, ByteArray(0), "call-i:sender-key:chain:v1", 32)
        val msgKey = Hkdf.derive(chainKey, ByteArray(0), "call-i:sender-key:msg:v1", 32)
        val next = copy(chainKey = nextChainKey, counter = counter + 1)
        // The old array is zeroed in place. Any other holder of this SenderKey, including the
        // caller's reference, loses its chain key, so only the returned instance is usable
        // afterwards.
        chainKey.fill(0) // wipe old chain key
        return next to msgKey
    }

    /** Derive the MAC key from the signing key. */
    fun macKey(): ByteArray = Hkdf.derive(
        inputKeyMaterial = signingKey,
        salt = ByteArray(0),
        info = "call-i:sender-key:mac:v1",
        length = 32,
    )

    /**
     * After wipe both arrays are all zero. The data class still holds them, so derivations keep
     * succeeding on zeroed input.
     */
    fun wipe() {
        chainKey.fill(0)
        signingKey.fill(0)
    }

    companion object {
        private val random = SecureRandom()

        /** Generate a fresh sender key with random chain + signing keys. */
        fun generate(): SenderKey = SenderKey(
            keyId = ByteArray(8).also(random::nextBytes)
                .joinToString("") { "%02x".format(it) },
            chainKey = ByteArray(32).also(random::nextBytes),
            signingKey = ByteArray(32).also(random::nextBytes),
        )
    }
}
