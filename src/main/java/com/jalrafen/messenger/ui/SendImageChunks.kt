/*
 * Turns one image into a manifest packet followed by chunk packets, all encrypted by one ratchet
 * session and sent to the direct transport and the active relay, each only if present. The chat
 * entry is written between the two phases, so it stores the session's send counter as it stands
 * after the manifest.
 */
package com.jalrafen.messenger.ui

import android.app.Application
import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.MediaManifest
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.encodeMediaManifest
import com.jalrafen.messenger.protocol.packPayload
import com.jalrafen.messenger.transport.UdpTransport
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Sends the encrypted manifest, keeps a local copy of the image,
 * records the outgoing message and then sends each encrypted chunk with
 * a short pause between them. Any failure is reported in the UI state.
 */
internal suspend fun MessengerViewModel.sendImageChunks(
    manifest: MediaManifest,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    bytes: ByteArray,
    id: String,
    chunks: List<ByteArray>,
) {
    try {
        val mBody = encodeMediaManifest(manifest)
        val mWire = session.encrypt(packPayload(PacketKind.MEDIA_MANIFEST, mBody))
        transport?.send(mWire)
        activeRelay()?.send(mWire)
        val f = File(getApplication<Application>().cacheDir, "img_sent_${manifest.id}.bin")
        f.writeBytes(bytes)
        // Time in milliseconds times 1000 plus the chat length, so at 5 ms with 3 messages the id
        // is 5003.
        val msgId = System.currentTimeMillis() * 1000 + (runtimes[id]?.chat?.size ?: 0)
        mutateRuntime(id) { rt -> rt.copy(
            chat = rt.chat + ChatMessage(msgId, "📷 ${manifest.mime}", outbound = true,
                cipherName = session.stats().lastCipher, timestamp = System.currentTimeMillis(),
                counter = session.stats().sendCounter - 1,
                kind = MessageKind.IMAGE,
                mediaPath = f.absolutePath, mediaSize = bytes.size),
            sendCounter = session.stats().sendCounter,
        )}
        for (chunk in chunks) {
            val wire = session.encrypt(packPayload(PacketKind.MEDIA_CHUNK, chunk))
            transport?.send(wire)
            activeRelay()?.send(wire)
            // Each chunk waits 8 ms, so 100 chunks add at least 800 ms.
            delay(8L)
        }
    } catch (e: Throwable) {
        // Catching cancellation here would turn a cancelled send into an ordinary error message.
        if (e is kotlinx.coroutines.CancellationException) throw e
        _state.update { it.copy(pairError = "media-send: ${e.message}") }
    }
}
