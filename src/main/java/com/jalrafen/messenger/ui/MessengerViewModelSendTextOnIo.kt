/*
 * Sends one text message off the main thread: the payload is encoded, framed as a TEXT packet,
 * encrypted by the ratchet session and pushed to whichever of the UDP transport and relay are
 * present. Only after sending does it record the message in the chat's runtime, taking its counter
 * and cipher name from the session's stats, and then it signals that typing stopped. Any exception
 * on the way is reported through pairError in the state.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.ControlType
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.TextPayload
import com.jalrafen.messenger.protocol.encodeTextPayload
import com.jalrafen.messenger.protocol.packPayload
import com.jalrafen.messenger.transport.UdpTransport
import com.jalrafen.messenger.transport.WebSocketRelay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

private suspend fun MessengerViewModel.sendTextOnIo(
    textPayload: TextPayload,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    relay: WebSocketRelay?,
    chatId: String, tempId: Long, text: String,
    replyToMessageId: Long?,
    replyToText: String?,
    messageExpiresAtMs: Long,
    viewOnce: Boolean,
) {
    withContext(Dispatchers.IO) {
        try {
            val enc = encodeTextPayload(textPayload)
            val framed = packPayload(PacketKind.TEXT, enc)
            val wire = session.encrypt(framed)
            // Both sends use the same ciphertext, and either path may be null. If both are null
            // nothing goes out, yet the message is still recorded below.
            transport?.send(wire); relay?.send(wire)
            // Stats are read after encrypt so they describe this message. For example, if
            // sendCounter reads 5 here, the stored message gets counter 4 and the runtime keeps 5.
            val stats = session.stats()
            mutateRuntime(chatId) { r ->
                val usage = r.cipherUsage.toMutableMap()
                usage[stats.lastCipher] = (usage[stats.lastCipher] ?: 0) + 1
                r.copy(
                    chat = r.chat + ChatMessage(
                        id = tempId, text = text, outbound = true,
                        cipherName = stats.lastCipher, timestamp = System.currentTimeMillis(),
                        counter = stats.sendCounter - 1,
                        replyToId = replyToMessageId,
                        replyToText = replyToText,
                        expiresAt = messageExpiresAtMs,
                        viewOnce = viewOnce,
                    ),
                    sendCounter = stats.sendCounter,
                    lastCipher = stats.lastCipher,
                    cipherUsage = usage,
                    // The pending reply is consumed by this message.
                    replyingToId = null,
                    replyingToText = null,
                )
            }
            sendControl(ControlPayload(ControlType.TYPING_STOP))
        } catch (ex: Throwable) {
            _state.update { it.copy(pairError = "send: ${ex.message}") }
        }
    }
}
