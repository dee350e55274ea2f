/*
 * Encrypts a control message with the ratchet session on the IO dispatcher and sends the same
 * ciphertext over the direct transport and the contact's relay.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.encodeControlPayload
import com.jalrafen.messenger.protocol.packPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendControlOnIo(session: DoubleRatchetSession, ctrl: ControlPayload, viaTransport: Boolean, model: MessengerViewModel, cid: String) {
    withContext(Dispatchers.IO) {
        try {
            val envelope = packPayload(
                PacketKind.CONTROL,
                encodeControlPayload(ctrl)
            )
            val wire = session.encrypt(envelope)
            // The transport is skipped when viaTransport is false or it is null; the relay send
            // still happens if cid has a relay.
            if (viaTransport) model.transport?.send(wire)
            model.relays[cid]?.send(wire)
        } catch (_: Throwable) { }
    }
}
