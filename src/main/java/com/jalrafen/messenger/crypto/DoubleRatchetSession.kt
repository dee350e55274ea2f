/*
 * Runs a two-direction symmetric chain-key session. Each encrypt or decrypt advances that
 * direction's chain through kdfChain, turns the resulting message key into a suite, cipher key and
 * nonce via selectCipher, and seals or opens the payload with the header bound into the associated
 * data. Sessions come from fromHandshake (X25519 plus HKDF over the canonical key pair) or from
 * restore of a snapshot, and initiateRekey/completeRekey later replace both chains and reset the
 * counters. Send state is guarded by sendLock; receive state by decryptLock and then recvLock,
 * taken in that order wherever both are held. A failed decrypt puts the receive chain, counter and
 * skipped-key cache back, and onStateChanged fires after each change so a caller can persist
 * snapshot().
 */
package com.jalrafen.messenger.crypto

import com.jalrafen.messenger.protocol.DataMessage
import com.jalrafen.messenger.protocol.PROTOCOL_VERSION
import com.jalrafen.messenger.protocol.decodeMessage
import com.jalrafen.messenger.protocol.encodeMessage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lightweight Double-Ratchet-style symmetric session (suite-aware).
 *
 * Per-message security:
 *   - Forward secrecy: each message uses a key derived from the chain key,
 *     which is then advanced (irreversibly via KDF).
 *   - Each direction has its own chain (A→B and B→A) with independent keys.
 *   - The cipher select for each message is deterministic from the message
 *     key (see selectCipher). Both sides always agree.
 *   - The selected cipher's ID is bound into the AEAD's AD; if anything
 *     (including attackers who tampered with the wire) downgrades or
 *     substitutes the cipher, decrypt fails-closed.
 *
 * Bounded skipped-message handling:
 *   - Out-of-order messages are accepted within a window of 1000 messages.
 *     Keys for skipped chain steps are cached only up to a hard cap of
 *     256 entries; the OLDEST is evicted when full.
 */
class DoubleRatchetSession private constructor(
    private val ourPub: ByteArray,
    private val theirPub: ByteArray,
    private var sendChainKey: ByteArray,
    private var recvChainKey: ByteArray,
    private var sendCounter: Int = 0,
    private var recvCounter: Int = 0,
) {
    /** Pending X25519 private key for an in-flight rekey, if any. */
    @Volatile private var pendingRekeyPriv: ByteArray? = null
    /**
     * Public half of the pending rekey pair; initiateRekey sets it together with pendingRekeyPriv,
     * and completeRekey clears both.
     */
    @Volatile private var pendingRekeyPub: ByteArray? = null

    /** Both public keys of the latest rekey, in canonical order; they change the safety number. */
    private var rekeyKeys: ByteArray = ByteArray(0)

    /** Number of completed rekeys on this session. */
    @Volatile
    var rekeyGeneration: Int = 0
        /**
         * Written by completeRekey and by restore, both through this private setter.
         */
        private set

    /**
     * Guards sendChainKey and sendCounter, and is held only while the chain advances, so cipher
     * work runs outside it.
     */
    private val sendLock = Object()
    /**
     * Guards recvChainKey, recvCounter and skippedKeys; snapshot takes it after sendLock.
     */
    private val recvLock = Object()
    /**
     * Held for a whole decrypt and for every other change of the receive state, so a message that
     * fails authentication can put back the state it advanced.
     */
    private val decryptLock = Object()

    /** Skipped (counter → messageKey) cache, bounded in size. */
    private val skippedKeys = LinkedHashMap<Int, ByteArray>()

    /** Cipher actually used by the most recent encrypt / decrypt call. */
    @Volatile
    var lastCipherUsed: String = "-"
        private set

    /** Called after each state change; durable is true after a rekey. */
    @Volatile private var onStateChanged: (Boolean) -> Unit = {}

    /**
     * Replaces the single listener rather than adding one; the default does nothing.
     */
    fun setOnStateChanged(listener: (durable: Boolean) -> Unit) { onStateChanged = listener }

    /**
     * Both accessors return copies, so callers never share the stored arrays.
     */
    fun myPublicKey(): ByteArray = ourPub.copyOf()
    fun theirPublicKey(): ByteArray = theirPub.copyOf()

    fun encrypt(plaintext: ByteArray, ad: ByteArray = ByteArray(0)): ByteArray {
        val counter: Int
        val messageKey: ByteArray
        synchronized(sendLock) {
            // At Int.MAX_VALUE the increment below would wrap to a negative counter, which decrypt
            // would then reject as a replay.
            if (sendCounter == Int.MAX_VALUE) {
                throw SecurityException("send counter exhausted — session must be rekeyed")
            }
            // The old chain key is zeroed once the next one exists, so earlier message keys cannot
            // be derived again from the current state.
            val (newChain, mk) = kdfChain(sendChainKey)
            sendChainKey.fill(0)
            sendChainKey = newChain
            // The counter is read before the increment, so a fresh session's first message carries
            // 0.
            counter = sendCounter
            sendCounter++
            messageKey = mk
        }
        // Cipher selection happens once per message key, before any zeroing.
        val rotation = selectCipher(messageKey)
        val cipher = rotation.suite
        val cipherKey = rotation.cipherKey
        val nonce = rotation.nonce
        // The message key is zeroed as soon as selectCipher has derived the suite, key and nonce
        // from it.
        messageKey.fill(0)

        // The sender binds its own public key as peerPub and sends the same key in the
        // DataMessage, so the receiver rebuilds identical bytes from the wire fields.
        val fullAd = bindHeader(
            ad = ad,
            counter = counter,
            previousChainLength = 0,  // sender always ships 0
            peerPub = ourPub,
            suite = cipher,
        )
        // Only the caller's ad travels on the wire; the receiver rebuilds the rest of fullAd
        // itself.
        val ct = cipher.encrypt(cipherKey, nonce, plaintext, fullAd)
        cipherKey.fill(0)
        lastCipherUsed = cipher.name
        onStateChanged(false)

        // cipherId and nonce are sent so the receiver can compare them with its own derivation
        // before decrypting.
        return encodeMessage(
            DataMessage(
                version = PROTOCOL_VERSION,
                cipherId = cipher.id,
                counter = counter,
                previousChainLength = 0,
                peerPub = ourPub,
                nonce = nonce,
                associatedData = ad,
                ciphertext = ct,
            )
        )
    }

    /**
     * The whole body runs under decryptLock, so two decrypts cannot interleave their saved and
     * restored states.
     */
    fun decrypt(wire: ByteArray): DecryptResult = synchronized(decryptLock) {
        val msg = decodeMessage(wire)

        if (msg.version != PROTOCOL_VERSION) {
            // The version is printed as an unsigned value in 0..255.
            throw SecurityException("unsupported protocol version ${msg.version.toInt() and 0xff}")
        }

        // The receive state before this message. A message that fails authentication puts it back,
        // so a corrupted or forged copy cannot use up the key of the genuine message.
        val savedChainKey = recvChainKey.copyOf()
        val savedCounter = recvCounter
        // The chain key and every skipped key are deep-copied. restoreReceiveState zeroes the live
        // arrays, and a cached key used here is zeroed after use, so shared arrays would be
        // restored already wiped.
        val savedSkipped = skippedKeys.mapValuesTo(LinkedHashMap()) { it.value.copyOf() }
        fun restoreReceiveState() = synchronized(recvLock) {
            // The live chain key is zeroed before savedChainKey replaces it.
            recvChainKey.fill(0); recvChainKey = savedChainKey; recvCounter = savedCounter
            for (k in skippedKeys.values) k.fill(0)
            skippedKeys.clear(); skippedKeys.putAll(savedSkipped)
        }

        val messageKey: ByteArray = synchronized(recvLock) {
            // Removing the cached key makes it usable once; restoreReceiveState puts it back if
            // authentication fails.
            val cached = skippedKeys.remove(msg.counter)
            if (cached != null) {
                cached
            } else {
                // A counter below recvCounter that is not cached was either already used or
                // evicted from the cache.
                if (msg.counter < recvCounter) {
                    throw SecurityException("replay / out-of-order: counter=${msg.counter} have=$recvCounter")
                }
                // Computed in Long so the difference cannot overflow. Example: recvCounter 5 and
                // counter 8 give skip 3.
                val skip = msg.counter.toLong() - recvCounter
                // A gap of exactly 1000 is still accepted; 1001 is rejected.
                if (skip > MAX_SKIP) {
                    throw SecurityException("too many skipped messages ($skip > $MAX_SKIP)")
                }

                // For recvCounter 5 and counter 8, this loop caches keys for 5, 6 and 7 and leaves
                // recvCounter at 8.
                while (recvCounter < msg.counter) {
                    val (newChain, mk) = kdfChain(recvChainKey)
                    // LinkedHashMap iterates in insertion order, so the first entry is the oldest
                    // cached. A gap of 1000 starting from 0 therefore ends holding keys 744..999.
                    if (skippedKeys.size >= MAX_SKIPPED_CACHE) {
                        val eldest = skippedKeys.entries.iterator().next()
                        eldest.value.fill(0)
                        skippedKeys.remove(eldest.key)
                    }
                    skippedKeys[recvCounter] = mk
                    recvChainKey.fill(0)
                    recvChainKey = newChain
                    recvCounter++
                }

                // The key for the message's own counter is not cached, and recvCounter ends one
                // past it (8 becomes 9).
                val (newChain2, mk) = kdfChain(recvChainKey)
                recvChainKey.fill(0)
                recvChainKey = newChain2
                recvCounter++
                mk
            }
        }

        // Cipher selection — deterministic from message key.
        val rotation = selectCipher(messageKey)
        val selected = rotation.suite
        val cipherKey = rotation.cipherKey
        val expectedNonce = rotation.nonce
        messageKey.fill(0)

        // The suite follows from the message key, so a differing wire id means the header
        // disagrees with the chain; the state is rolled back before throwing.
        if (selected.id != msg.cipherId) {
            cipherKey.fill(0)
            restoreReceiveState()
            throw SecurityException(
                "cipher id mismatch: derived=0x${"%02x".format(selected.id)}, wire=0x${"%02x".format(msg.cipherId)}"
            )
        }
        // The nonce must match the derived one; the comparison does not stop at the first
        // differing byte.
        if (!constantTimeEquals(expectedNonce, msg.nonce)) {
            cipherKey.fill(0)
            restoreReceiveState()
            throw SecurityException("nonce mismatch (header tampered)")
        }

        // Rebuilt from the wire fields, this must match the sender's fullAd byte for byte,
        // including the sender's public key and previousChainLength 0.
        val fullAd = bindHeader(
            ad = msg.associatedData,
            counter = msg.counter,
            previousChainLength = msg.previousChainLength,
            peerPub = msg.peerPub,
            suite = selected,
        )
        val plaintext = try {
            // After the check above, msg.cipherId equals selected.id.
            val cipher = cipherById(msg.cipherId)
            cipher.decrypt(cipherKey, msg.nonce, msg.ciphertext, fullAd)
        } catch (e: Throwable) {
            cipherKey.fill(0)
            restoreReceiveState()
            throw SecurityException("AEAD authentication failed on ${selected.name} — ciphertext or AD was modified")
        }
        cipherKey.fill(0)
        // On success the saved copies are no longer needed and are zeroed.
        savedChainKey.fill(0)
        for (k in savedSkipped.values) k.fill(0)
        lastCipherUsed = selected.name
        onStateChanged(false)
        DecryptResult(
            plaintext = plaintext,
            cipherName = selected.name,
            counter = msg.counter,
        )
    }

    /**
     * Being a data class holding a ByteArray, equals and hashCode compare the plaintext array by
     * identity, not by content.
     */
    data class DecryptResult(
        val plaintext: ByteArray,
        val cipherName: String,
        val counter: Int,
    )

    /**
     * The returned public key goes to the peer, which calls completeRekey with weInitiated false;
     * the private half waits here for this side's own completeRekey.
     */
    fun initiateRekey(): ByteArray {
        val kp = X25519.generate()
        pendingRekeyPriv = kp.privateKey
        pendingRekeyPub = kp.publicKey
        onStateChanged(false)
        return kp.publicKey
    }

    fun completeRekey(peerNewPub: ByteArray, weInitiated: Boolean): ByteArray {
        val ourPriv: ByteArray
        val ourNewPub: ByteArray
        // The initiator reuses its pending pair, while the responder makes a fresh one; either way
        // ourNewPub is returned for the other side.
        if (weInitiated) {
            ourPriv = pendingRekeyPriv
                ?: throw SecurityException("no pending rekey")
            ourNewPub = pendingRekeyPub
                ?: throw SecurityException("no pending rekey pub")
        } else {
            val kp = X25519.generate()
            ourPriv = kp.privateKey
            ourNewPub = kp.publicKey
        }

        val newShared = X25519.sharedSecret(ourPriv, peerNewPub)
        // For an initiator, ourPriv is the same array as pendingRekeyPriv. For a responder, the
        // next line also discards any pair left by its own initiateRekey.
        ourPriv.fill(0)
        pendingRekeyPriv?.fill(0)
        pendingRekeyPriv = null
        pendingRekeyPub = null

        // Same all-zero shared-secret rejection as the handshake.
        if (isAllZero(newShared)) {
            newShared.fill(0)
            throw SecurityException("rekey: degenerate shared secret")
        }

        // Ordering the two keys gives both sides the same salt. Keeping a copy in rekeyKeys
        // changes safetyNumber after the rekey.
        val salt = canonicalPair(ourNewPub, peerNewPub)
        rekeyKeys = salt.copyOf()
        val chain64 = Hkdf.derive(newShared, salt, "call-i:rekey:chains:v1", 64)
        newShared.fill(0)
        val chainAtoB = chain64.copyOfRange(0, 32)
        val chainBtoA = chain64.copyOfRange(32, 64)
        chain64.fill(0)

        // The side whose new key sorts lower sends on the first 32 bytes. The peer compares the
        // same keys the other way round and picks the opposite halves. Example: keys starting 0x11
        // and 0x7f put the 0x11 side on A→B.
        val (newSend, newRecv) = if (compareBytesStatic(ourNewPub, peerNewPub) <= 0)
            chainAtoB to chainBtoA
        else
            chainBtoA to chainAtoB

        // Both counters restart at 0, so the first message after a rekey carries counter 0 on both
        // chains.
        synchronized(sendLock) {
            sendChainKey.fill(0); sendChainKey = newSend; sendCounter = 0
        }
        synchronized(decryptLock) { synchronized(recvLock) {
            recvChainKey.fill(0); recvChainKey = newRecv; recvCounter = 0
            for ((_, k) in skippedKeys) k.fill(0)
            skippedKeys.clear()
        } }
        // The listener then receives durable true, unlike the false sent for ordinary message
        // steps.
        rekeyGeneration++
        onStateChanged(true)
        return ourNewPub
    }

    fun stats(): SessionStats = SessionStats(
        sendCounter,
        recvCounter,
        lastCipherUsed,
    )

    /**
     * Zeroes the chain and skipped keys but leaves the counters and public keys as they are.
     */
    fun wipe() {
        synchronized(sendLock) { sendChainKey.fill(0) }
        synchronized(decryptLock) { synchronized(recvLock) {
            recvChainKey.fill(0)
            for ((_, k) in skippedKeys) k.fill(0)
            skippedKeys.clear()
        } }
    }

    fun safetyNumber(): String {
        // Ordering the keys gives both peers the same input. rekeyKeys is empty until the first
        // rekey and afterwards changes the result.
        val combined = if (compareBytesStatic(ourPub, theirPub) <= 0) ourPub + theirPub
                       else                                            theirPub + ourPub
        val fp = Hkdf.derive(combined + rekeyKeys, ByteArray(0), "call-i:safety-number:v1", 32)
        val hex = fp.joinToString("") { "%02x".format(it) }
        // 32 bytes give 64 hex digits, shown as 16 groups of 4 separated by spaces.
        return hex.chunked(4).joinToString(" ")
    }

    /** The whole state: public keys, chain keys, counters, skipped keys, rekey generation. */
    fun snapshot(): ByteArray = synchronized(sendLock) {
        synchronized(recvLock) {
            val bos = ByteArrayOutputStream()
            // Layout: version int, four length-prefixed blobs, three ints, three blobs, then a
            // count and counter/key pairs. DataOutputStream writes every int big-endian.
            DataOutputStream(bos).use { o ->
                o.writeInt(SNAPSHOT_VERSION)
                for (b in listOf(ourPub, theirPub, sendChainKey, recvChainKey)) writeBlob(o, b)
                o.writeInt(sendCounter)
                o.writeInt(recvCounter)
                o.writeInt(rekeyGeneration)
                // An absent pending key is written as an empty blob, which restore maps back to
                // null.
                writeBlob(o, pendingRekeyPriv ?: ByteArray(0))
                writeBlob(o, pendingRekeyPub ?: ByteArray(0))
                writeBlob(o, rekeyKeys)
                o.writeInt(skippedKeys.size)
                // Written in map order, so after restore the eviction order stays the same.
                for ((counter, key) in skippedKeys) { o.writeInt(counter); writeBlob(o, key) }
            }
            bos.toByteArray()
        }
    }

    companion object {
        private const val SNAPSHOT_VERSION = 1

        /**
         * Fields are read in the order snapshot writes them; Kotlin evaluates the constructor
         * arguments left to right, matching the keys, chains and counters. The listener is not
         * saved and starts as the no-op.
         */
        fun restore(bytes: ByteArray): DoubleRatchetSession {
            val i = DataInputStream(ByteArrayInputStream(bytes))
            // A version other than SNAPSHOT_VERSION makes require throw IllegalArgumentException.
            require(i.readInt() == SNAPSHOT_VERSION) { "unsupported session snapshot" }
            val session = DoubleRatchetSession(readBlob(i), readBlob(i), readBlob(i), readBlob(i), i.readInt(), i.readInt())
            session.rekeyGeneration = i.readInt()
            session.pendingRekeyPriv = readBlob(i).takeIf { it.isNotEmpty() }
            session.pendingRekeyPub = readBlob(i).takeIf { it.isNotEmpty() }
            session.rekeyKeys = readBlob(i)
            repeat(i.readInt()) { session.skippedKeys[i.readInt()] = readBlob(i) }
            return session
        }

        private fun writeBlob(o: DataOutputStream, b: ByteArray) { o.writeInt(b.size); o.write(b) }
        /**
         * Truncated input makes readFully throw EOFException.
         */
        private fun readBlob(i: DataInputStream): ByteArray = ByteArray(i.readInt()).also { i.readFully(it) }

        fun fromHandshake(
            ourPriv: ByteArray,
            ourPub: ByteArray,
            theirPub: ByteArray,
            role: Role,
        ): DoubleRatchetSession {
            val shared = try {
                X25519.sharedSecret(ourPriv, theirPub)
            } catch (e: IllegalStateException) {
                // An IllegalStateException from X25519.sharedSecret is rethrown as a
                // SecurityException.
                throw SecurityException("Key exchange failed (degenerate key): ${e.message}")
            }
            // Reject an all-zero shared secret.
            if (isAllZero(shared)) {
                shared.fill(0)
                throw SecurityException("peer public key is degenerate (all-zero shared secret)")
            }
            // Both peers get the same salt and HKDF output whichever side runs this.
            val salt = canonicalPair(ourPub, theirPub)
            val chain64 = Hkdf.derive(shared, salt, "call-i:lite:chains:v1", 64)
            shared.fill(0)
            val chainAtoB = chain64.copyOfRange(0, 32)
            val chainBtoA = chain64.copyOfRange(32, 64)
            chain64.fill(0)
            // The initiator sends on the first half and the responder on the second, so each
            // side's send chain is the other's receive chain.
            val (send, recv) = when (role) {
                Role.INITIATOR -> chainAtoB to chainBtoA
                Role.RESPONDER -> chainBtoA to chainAtoB
            }
            // The public keys are copied, and the chain halves belong to the session from here on.
            return DoubleRatchetSession(ourPub.copyOf(), theirPub.copyOf(), send, recv)
        }

        /** Returns true iff every byte is zero, computed without early bail-out. */
        fun isAllZero(bytes: ByteArray): Boolean {
            // Every byte is ORed in with no early return, so the time taken does not depend on
            // where a nonzero byte sits.
            var acc = 0
            for (b in bytes) acc = acc or (b.toInt() and 0xff)
            return acc == 0
        }

        /**
         * Concatenates the two arrays in compareBytesStatic order, so swapping a and b gives the
         * same bytes.
         */
        fun canonicalPair(a: ByteArray, b: ByteArray): ByteArray =
            if (compareBytesStatic(a, b) <= 0) a + b else b + a
    }
}

/**
 * Kept as Long because decrypt compares it with a Long gap.
 */
private const val MAX_SKIP: Long = 1000L
/**
 * Smaller than MAX_SKIP, so a large gap keeps only the newest 256 skipped keys.
 */
private const val MAX_SKIPPED_CACHE = 256

/**
 * Compares bytes as unsigned, so 0x80 sorts after 0x7f. When one array is a prefix of the other,
 * the shorter one comes first.
 */
internal fun compareBytesStatic(a: ByteArray, b: ByteArray): Int {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
        if (d != 0) return d
    }
    return a.size - b.size
}

internal fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
    // Only unequal lengths return early; equal lengths always scan every byte.
    if (a.size != b.size) return false
    var diff = 0
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}

/**
 * Two HKDF outputs come from the same chain key with different labels, one for the next chain key
 * and one for the message key. The caller zeroes the old key.
 */
private fun kdfChain(chainKey: ByteArray): Pair<ByteArray, ByteArray> {
    val next = Hkdf.derive(chainKey, ByteArray(0), "call-i:chain:next:v1", 32)
    val msg = Hkdf.derive(chainKey, ByteArray(0), "call-i:chain:msg:v1", 32)
    return next to msg
}

private fun bindHeader(
    ad: ByteArray,
    counter: Int,
    previousChainLength: Int,
    peerPub: ByteArray,
    suite: CipherSuite,
): ByteArray {
    val prefix = "call-i:ad:v2".toByteArray(Charsets.UTF_8)
    // With a 32-byte X25519 public key and empty ad this is 12 + 4 + 4 + 32 + 1 = 53 bytes.
    val totalLen = prefix.size + 4 + 4 + peerPub.size + 1 + ad.size
    val buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN)
    // Order is label prefix, counter, previousChainLength, public key, suite id byte, then the
    // caller's ad, with ints big-endian.
    buf.put(prefix)
    buf.putInt(counter)
    buf.putInt(previousChainLength)
    buf.put(peerPub)
    buf.put(suite.id)
    buf.put(ad)
    return buf.array()
}
