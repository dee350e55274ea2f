package com.jalrafen.messenger.crypto

/**
 * In-memory store for sender keys in active groups.
 *
 * Tracks:
 *  - Each member's current sender key (their id → key).
 *  - The local user's own sender key (sign | encrypt).
 *
 * [wipeAll] zeroes all key material.
 */
class SenderKeyStore {
    /** Peer id → their current sender key. */
    private val keys = mutableMapOf<String, SenderKey>()

    /** Store or replace a member's sender key. */
    fun addKey(memberId: String, key: SenderKey) {
        // The old key is zeroed before it is replaced. Anyone still holding a reference to it sees
        // zeroed material.
        keys[memberId]?.wipe()
        keys[memberId] = key
    }

    /** Retrieve a member's sender key, or null if we don't have one. */
    fun getKey(memberId: String): SenderKey? = keys[memberId]

    /** Advance the local sender key's ratchet and return the new message key. */
    fun ratchetForSend(myId: String): ByteArray? {
        val current = keys[myId] ?: return null
        val (next, messageKey) = current.ratchet()
        keys[myId] = next
        return messageKey
    }

    /**
     * Advance a peer's sender key ratchet to derive the message key for [expectedCounter].
     * At most [MAX_SKIP] steps are skipped; keys for skipped counters are not kept.
     */
    fun ratchetForReceive(memberId: String, expectedCounter: Int): ByteArray? {
        val current = keys[memberId] ?: return null
        // Counters below the stored one are rejected. Their keys were never kept, so those
        // messages cannot be decrypted.
        if (expectedCounter < current.counter) return null // replay
        // The difference is taken in Long to avoid Int overflow. For example, counter 5 can be
        // advanced to at most 1005.
        if (expectedCounter.toLong() - current.counter > MAX_SKIP) return null // too many skips

        var ck = current
        // Each skipped step zeroes the previous chain key and throws away its message key, so
        // messages at skipped counters can never be decrypted later.
        while (ck.counter < expectedCounter) {
            ck = ck.ratchet().first
        }
        // The key returned is for expectedCounter. The stored key then sits at expectedCounter +
        // 1, so a repeat of the same counter is rejected as a replay.
        val (next, msgKey) = ck.ratchet()
        keys[memberId] = next
        return msgKey
    }

    /** Sign data with the local sender key's MAC key. */
    fun sign(myId: String, data: ByteArray): ByteArray? {
        val key = keys[myId] ?: return null
        val macKey = key.macKey()
        // The derived MAC key is zeroed once the tag has been computed.
        return Hkdf.hmacSha256(macKey, data).also { macKey.fill(0) }
    }

    /** Verify a signature from a group member's sender key. */
    fun verify(memberId: String, data: ByteArray, tag: ByteArray): Boolean {
        val key = keys[memberId] ?: return false
        val macKey = key.macKey()
        val expected = Hkdf.hmacSha256(macKey, data).also { macKey.fill(0) }
        return constantTimeEquals(expected, tag)
    }

    /** Remove a member's sender key. */
    fun removeKey(memberId: String) {
        keys.remove(memberId)?.wipe()
    }

    /** Wipe all keys. */
    fun wipeAll() {
        keys.values.forEach { it.wipe() }
        keys.clear()
    }

    /** Ids of members with a known sender key. */
    fun memberIds(): Set<String> = keys.keys.toSet()

    companion object {
        const val MAX_SKIP = 1000

        private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
            if (a.size != b.size) return false
            var diff = 0
            // The loop always runs over every byte, so timing does not reveal which byte differs.
            // The tags only need to match in length.
            for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
            return diff == 0
        }
    }
}
