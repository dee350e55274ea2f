/*
 * Builds a test peer from the app's own DoubleRatchetSession, payload codecs and UdpTransport,
 * with a fresh X25519 identity. Tests use it to send hand-made, replayed or corrupted packets to a
 * ViewModel and to read what the ViewModel sends back. The peer listens on port and sends to port
 * - 1, which pair() gives the ViewModel as its local port. pair() must run before send or
 * nextControl, because both use the lateinit session. Incoming datagrams are queued as raw
 * ciphertext and decrypted only when nextControl reads them.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.crypto.Role
import com.jalrafen.messenger.crypto.X25519
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.ControlType
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.decodeControlPayload
import com.jalrafen.messenger.protocol.encodeControlPayload
import com.jalrafen.messenger.protocol.packPayload
import com.jalrafen.messenger.protocol.unpackPayload
import com.jalrafen.messenger.transport.UdpTransport
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A peer made of the app's own session, codecs and UDP transport, with its own identity. */
class RawPeer(private val vm: MessengerViewModel, private val port: Int) {
    private val identity = X25519.generate()
    private val received = LinkedBlockingQueue<ByteArray>()
    val transport = UdpTransport(port, "127.0.0.1", port - 1, { received.add(it) }, {}).also { it.start() }
    lateinit var session: DoubleRatchetSession

    /** Pairs the ViewModel (on port - 1) with this peer. */
    fun pair() {
        val vmPub = vm.state.value.myPublicKeyHex.hexToBytes()
        // The role comes from the byte order of the two public keys: this peer initiates when its
        // key compares lower or equal.
        val role = if (identity.publicKey.compareBytes(vmPub) <= 0) Role.INITIATOR else Role.RESPONDER
        session = DoubleRatchetSession.fromHandshake(identity.privateKey, identity.publicKey, vmPub, role)
        vm.updateDraft { copy(draftPeerKey = identity.publicKey.toHex(), draftPeerHost = "127.0.0.1", draftPeerPort = "$port", localPort = "${port - 1}") }
        check(vm.pair())
    }

    /**
     * Returns the ciphertext that was sent, so a test can send the same bytes again as a replay.
     */
    fun send(kind: PacketKind, body: ByteArray): ByteArray = session.encrypt(packPayload(kind, body)).also { transport.send(it) }

    fun sendControl(ctrl: ControlPayload) = send(PacketKind.CONTROL, encodeControlPayload(ctrl))

    /** The next control packet of [type] that the ViewModel sent, skipping other packets. */
    fun nextControl(type: ControlType): ControlPayload {
        while (true) {
            var wire: ByteArray? = null
            // Polls in 5 ms steps inside waitFor, so the main looper keeps running, and times out
            // after 15 s.
            waitFor { received.poll(5, TimeUnit.MILLISECONDS)?.also { wire = it } != null }
            // Every skipped packet is still decrypted here, which keeps this session in step with
            // the ViewModel's sending chain.
            val payload = unpackPayload(session.decrypt(wire!!).plaintext)
            val ctrl = if (payload.kind == PacketKind.CONTROL) decodeControlPayload(payload.body) else null
            if (ctrl?.type == type) return ctrl
        }
    }
}
