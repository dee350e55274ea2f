package com.jalrafen.messenger.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Pure-Kotlin Double Ratchet implementation.
 *
 * Provides forward secrecy (each message uses a never-reused 32-byte key) and
 * post-compromise security (DH ratchet steps refresh the key schedule whenever
 * the peer rotates its DH key). The full state can be persisted with
 * [serialize] and restored with [deserialize].
 */
class DoubleRatchet private constructor(
    private var rootKey: ByteArray,
    private var ourDh: X25519.KeyPair,
    private var theirDhPub: ByteArray?,
    private var sendChain: Chain?,
    private var recvChain: Chain?,
) {
    /**
     * Mutable so each step can overwrite the key in place; counter is the number of the next
     * message this chain will produce.
     */
    data class Chain(var key: ByteArray, var counter: Int)

    /** Result of a single send-side step. */
    data class EncryptOutput(
        val messageKey: ByteArray,
        val ratchetPub: ByteArray,
        val counter: Int,
        val previousChainLength: Int,
    )

    /** Header fields of a received message. */
    data class ReceiveHeader(
        val ratchetPub: ByteArray,
        val counter: Int,
        val previousChainLength: Int,
    )

    /**
     * Only changed by dhRatchet; sent in every header until the next DH step.
     */
    private var previousSendingChainLength: Int = 0

    // Skipped-message key cache: (ratchetPubHex:counter) → messageKey
    private val skipped: LinkedHashMap<String, ByteArray> = LinkedHashMap()

    // Per-instance locks for fine-grained send/recv concurrency.
    private val sendLock = Object()
    /**
     * Send and receive use separate locks so encryption need not wait on a long skip. decryptStep
     * also holds sendLock, taken first as in serialize, because dhRatchet replaces sendChain and
     * ourDh.
     */
    private val recvLock = Object()

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------

    fun currentRatchetPub(): ByteArray = ourDh.publicKey.copyOf()

    /**
     * Send-side ratchet step. Returns a per-message key + header bits.
     * If the send chain has not been initialized yet (responder before first
     * receive), throws SecurityException.
     */
    fun encryptStep(): EncryptOutput = synchronized(sendLock) {
        val c = sendChain ?: throw SecurityException("DoubleRatchet: no sending chain (responder must receive first)")
        // Stops before counter + 1 would wrap to a negative message number.
        if (c.counter == Int.MAX_VALUE) throw SecurityException("DoubleRatchet: send counter exhausted — session must be rekeyed")
        val step = kdfChain(c.key)
        val msgNum = c.counter
        // The old chain key is zeroed once the next one exists, so an earlier message key cannot
        // be recomputed from captured state.
        c.key.fill(0)
        c.key = step.first
        c.counter += 1
        return EncryptOutput(
            messageKey = step.second,
            ratchetPub = ourDh.publicKey,
            counter = msgNum,
            previousChainLength = previousSendingChainLength,
        )
    }

    /**
     * Receive-side ratchet step. Given the header, returns the per-message
     * key. Performs a DH ratchet step if `header.ratchetPub` differs from the
     * current peer key, and skips forward to `header.counter` if needed (cap MAX_SKIP).
     */
    fun decryptStep(header: ReceiveHeader): ByteArray = synchronized(sendLock) { synchronized(recvLock) {
        // 1. Skipped-key fast path.
        val skipKey = skipKey(header.ratchetPub, header.counter)
        // remove, not get: a cached key is handed out once, so a replayed header cannot obtain the
        // same message key a second time.
        val cached = skipped.remove(skipKey)
        if (cached != null) return cached

        // 2. DH ratchet step if header pub differs from theirDhPub.
        if (theirDhPub == null || !constantTimeEquals(header.ratchetPub, theirDhPub!!)) {
            // Skip remaining messages of the previous chain.
            if (recvChain != null) skipMessageKeys(until = header.previousChainLength)
            // The old chain's remaining keys must be cached before dhRatchet replaces recvChain
            // and theirDhPub, because skipKey is built from the current theirDhPub.
            dhRatchet(theirNewPub = header.ratchetPub)
        }

        // 3. Skip ahead to header.counter on the recv chain.
        val r = recvChain ?: throw SecurityException("DoubleRatchet: no recv chain after DH step")
        skipMessageKeys(until = header.counter)
        // Reaching here with a counter below r.counter means a replayed or already-consumed
        // message whose key is no longer cached; skipMessageKeys does nothing for it, so this
        // check rejects it rather than reusing the chain position.
        if (header.counter != r.counter) throw SecurityException("DoubleRatchet: counter mismatch after skip (have=${r.counter} want=${header.counter})")

        val step = kdfChain(r.key)
        r.key.fill(0)
        r.key = step.first
        // Set from the header rather than incremented; after the check above both are equal, so
        // the chain advances exactly one position.
        r.counter = header.counter + 1
        return step.second
    } }

    /**
     * After this the instance holds only zeroed keys and must not be used for further steps.
     */
    fun wipe() {
        synchronized(sendLock) { sendChain?.key?.fill(0) }
        synchronized(recvLock) {
            recvChain?.key?.fill(0)
            for (v in skipped.values) v.fill(0)
            skipped.clear()
        }
        rootKey.fill(0)
        ourDh.privateKey.fill(0)
    }

    // ---------------------------------------------------------------------
    // Serialization
    // ---------------------------------------------------------------------

    fun serialize(): ByteArray = synchronized(sendLock) {
        // Both locks are held, always in send-then-recv order, so the snapshot is consistent and a
        // concurrent serialize cannot deadlock with another.
        synchronized(recvLock) {
            val bos = ByteArrayOutputStream()
            val o = DataOutputStream(bos)
            o.writeInt(SERIAL_VERSION)
            writeBlob(o, rootKey)
            writeBlob(o, ourDh.privateKey)
            writeBlob(o, ourDh.publicKey)
            writeNullableBlob(o, theirDhPub)
            writeChain(o, sendChain)
            writeChain(o, recvChain)
            o.writeInt(previousSendingChainLength)
            // The cache is written in iteration order, so deserialize restores the same
            // oldest-first pruning order.
            o.writeInt(skipped.size)
            for ((k, v) in skipped) {
                o.writeUTF(k)
                writeBlob(o, v)
            }
            o.flush()
            bos.toByteArray()
        }
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private fun skipMessageKeys(until: Int) {
        val r = recvChain ?: return
        val ratchetPub = theirDhPub ?: return
        // Computed in Long so a header counter near Int.MAX_VALUE minus a negative-looking gap
        // cannot overflow. Example: counter 5, until 1006 gives a gap of 1001, which exceeds
        // MAX_SKIP and throws before any key is derived.
        if (until.toLong() - r.counter.toLong() > MAX_SKIP) {
            throw SecurityException("DoubleRatchet: too many skipped messages (${until.toLong() - r.counter} > $MAX_SKIP)")
        }
        while (r.counter < until) {
            val step = kdfChain(r.key)
            skipped[skipKey(ratchetPub, r.counter)] = step.second
            r.key.fill(0)
            r.key = step.first
            r.counter += 1
            // Prune cache to MAX_SKIPPED_CACHE entries (drop oldest).
            if (skipped.size > MAX_SKIPPED_CACHE) {
                val it = skipped.entries.iterator()
                val oldest = it.next()
                oldest.value.fill(0)
                it.remove()
            }
        }
    }

    private fun dhRatchet(theirNewPub: ByteArray) {
        // Recorded before the send chain is replaced, so the next outgoing header tells the peer
        // how many messages the old chain produced.
        previousSendingChainLength = sendChain?.counter ?: 0
        theirDhPub = theirNewPub.copyOf()

        // Step 1: derive recv chain key from current root + their new pub.
        val dh1 = X25519.sharedSecret(ourDh.privateKey, theirNewPub)
        // Receive key comes from the old private key and the peer's new key; the send key below
        // uses a freshly generated private key, so the order of these two steps must mirror the
        // peer's.
        val rkAndRecv1 = Hkdf.derive(dh1, rootKey, "call-i:dr:root:v1", 64)
        dh1.fill(0)
        rootKey.fill(0)
        rootKey = rkAndRecv1.copyOfRange(0, 32)
        val recvKey = rkAndRecv1.copyOfRange(32, 64)
        rkAndRecv1.fill(0)
        recvChain?.key?.fill(0)
        recvChain = Chain(key = recvKey, counter = 0)

        // Step 2: rotate our keypair, derive send chain key.
        ourDh.privateKey.fill(0)
        // A new key pair per ratchet step is what later headers carry as ratchetPub, so the peer
        // performs its own DH step on receipt.
        ourDh = X25519.generate()
        val dh2 = X25519.sharedSecret(ourDh.privateKey, theirNewPub)
        val rkAndSend = Hkdf.derive(dh2, rootKey, "call-i:dr:root:v1", 64)
        dh2.fill(0)
        rootKey.fill(0)
        rootKey = rkAndSend.copyOfRange(0, 32)
        val sendKey = rkAndSend.copyOfRange(32, 64)
        rkAndSend.fill(0)
        sendChain?.key?.fill(0)
        sendChain = Chain(key = sendKey, counter = 0)
    }

    companion object {
        private const val SERIAL_VERSION = 1
        private const val MAX_SKIP: Long = 1000L
        private const val MAX_SKIPPED_CACHE = 256

        /** Build an initiator-side DR with a ready send chain. */
        fun initInitiator(rootKey: ByteArray, theirDhPub: ByteArray): DoubleRatchet {
            val ourDh = X25519.generate()
            val dh = X25519.sharedSecret(ourDh.privateKey, theirDhPub)
            val derived = Hkdf.derive(dh, rootKey, "call-i:dr:root:v1", 64)
            dh.fill(0)
            val newRoot = derived.copyOfRange(0, 32)
            val sendKey = derived.copyOfRange(32, 64)
            derived.fill(0)
            return DoubleRatchet(
                rootKey = newRoot,
                ourDh = ourDh,
                theirDhPub = theirDhPub.copyOf(),
                sendChain = Chain(key = sendKey, counter = 0),
                recvChain = null, // populated lazily on first receive
            )
        }

        /** Build a responder-side DR. State stays "send chain unset" until first decrypt. */
        fun initResponder(rootKey: ByteArray, ourInitialDh: X25519.KeyPair): DoubleRatchet {
            // The key pair is copied, since the first DH step and wipe zero ourDh's private key.
            return DoubleRatchet(
                rootKey = rootKey.copyOf(),
                ourDh = X25519.KeyPair(ourInitialDh.privateKey.copyOf(), ourInitialDh.publicKey.copyOf()),
                theirDhPub = null,
                sendChain = null,
                recvChain = null,
            )
        }

        /**
         * Builds a session whose send and receive chains are both seeded from
         * [rootKey] with two directional seed keys, so either side can send
         * first. [isInitiator] selects which seed is used for sending and which
         * for receiving, so both peers pick matching keys.
         */
        fun initSession(
            rootKey: ByteArray,
            ourIdentity: X25519.KeyPair,
            peerIdentityPub: ByteArray,
            isInitiator: Boolean,
        ): DoubleRatchet {
            // Derive both directional seed keys from the root key.
            val seedI2R = Hkdf.derive(rootKey, ByteArray(0), "call-i:dr:seed:v2:i2r", 32)
            val seedR2I = Hkdf.derive(rootKey, ByteArray(0), "call-i:dr:seed:v2:r2i", 32)
            // The initiator sends on the i2r seed and receives on r2i; the responder swaps them,
            // so each side's send chain matches the other's receive chain.
            val (sendSeed, recvSeed) = if (isInitiator) seedI2R to seedR2I else seedR2I to seedI2R
            return DoubleRatchet(
                rootKey = rootKey.copyOf(),
                ourDh = X25519.KeyPair(
                    privateKey = ourIdentity.privateKey.copyOf(),
                    publicKey = ourIdentity.publicKey.copyOf(),
                ),
                theirDhPub = peerIdentityPub.copyOf(),
                sendChain = Chain(key = sendSeed, counter = 0),
                recvChain = Chain(key = recvSeed, counter = 0),
            )
        }

        fun deserialize(bytes: ByteArray): DoubleRatchet {
            val i = DataInputStream(ByteArrayInputStream(bytes))
            val ver = i.readInt()
            // Any other version is rejected rather than parsed, since the field layout is fixed by
            // the order of writes in serialize.
            require(ver == SERIAL_VERSION) { "DoubleRatchet: unsupported serial version $ver" }
            val rootKey = readBlob(i)
            val ourPriv = readBlob(i)
            val ourPub = readBlob(i)
            val theirPub = readNullableBlob(i)
            val sendChain = readChain(i)
            val recvChain = readChain(i)
            val prevLen = i.readInt()
            val state = DoubleRatchet(
                rootKey = rootKey,
                ourDh = X25519.KeyPair(ourPriv, ourPub),
                theirDhPub = theirPub,
                sendChain = sendChain,
                recvChain = recvChain,
            )
            // Not a constructor argument, so it is restored separately after construction.
            state.previousSendingChainLength = prevLen
            val n = i.readInt()
            for (idx in 0 until n) {
                val k = i.readUTF()
                val v = readBlob(i)
                state.skipped[k] = v
            }
            return state
        }

        private fun writeBlob(o: DataOutputStream, b: ByteArray) { o.writeInt(b.size); o.write(b) }
        private fun writeNullableBlob(o: DataOutputStream, b: ByteArray?) {
            // A length of -1 marks null; readNullableBlob treats any negative length as null.
            if (b == null) o.writeInt(-1) else writeBlob(o, b)
        }
        private fun writeChain(o: DataOutputStream, c: Chain?) {
            if (c == null) { o.writeBoolean(false); return }
            o.writeBoolean(true)
            writeBlob(o, c.key)
            o.writeInt(c.counter)
        }
        private fun readBlob(i: DataInputStream): ByteArray { val n = i.readInt(); val b = ByteArray(n); i.readFully(b); return b }
        private fun readNullableBlob(i: DataInputStream): ByteArray? { val n = i.readInt(); if (n < 0) return null; val b = ByteArray(n); i.readFully(b); return b }
        private fun readChain(i: DataInputStream): Chain? { if (!i.readBoolean()) return null; val k = readBlob(i); val c = i.readInt(); return Chain(k, c) }

        /** chain_key → (next_chain_key, message_key). */
        private fun kdfChain(chainKey: ByteArray): Pair<ByteArray, ByteArray> {
            // Next chain key and message key use different labels from the same input, so knowing
            // a message key does not reveal the following chain key.
            val next = Hkdf.derive(chainKey, ByteArray(0), "call-i:dr:chain:next:v1", 32)
            val msg = Hkdf.derive(chainKey, ByteArray(0), "call-i:dr:chain:msg:v1", 32)
            return next to msg
        }

        /**
         * Hex of the ratchet key plus counter, e.g. bytes 0x0a 0xff with counter 3 give "0aff:3",
         * so the same counter under different DH keys never collides.
         */
        private fun skipKey(ratchetPub: ByteArray, counter: Int): String =
            ratchetPub.joinToString("") { "%02x".format(it) } + ":$counter"

        /**
         * Every byte is compared regardless of earlier differences, so timing does not depend on
         * where the inputs first differ; only differing length returns early.
         */
        private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
            if (a.size != b.size) return false
            var d = 0
            for (i in a.indices) d = d or (a[i].toInt() xor b[i].toInt())
            return d == 0
        }
    }
}
