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
 * Sends the encrypted manifest, keeps a local copy of the document,
 * records the outgoing message and then sends each encrypted chunk with
 * a short pause between them. Any failure is reported in the UI state.
 */
internal suspend fun MessengerViewModel.sendDocumentChunks(
    manifest: MediaManifest,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    mime: String,
    bytes: ByteArray,
    id: String,
    chunks: List<ByteArray>,
    name: String,
) {
    try {
        val mBody = encodeMediaManifest(manifest)
        val mWire = session.encrypt(packPayload(PacketKind.MEDIA_MANIFEST, mBody))
        transport?.send(mWire)
        activeRelay()?.send(mWire)
        val ext = mimeToExt(mime)
        val f = File(getApplication<Application>().cacheDir, "doc_sent_${manifest.id}$ext")
        f.writeBytes(bytes)
        // Milliseconds times 1000 plus the current chat size, so two sends in the same millisecond
        // still get different ids, e.g. 1700000000000 ms with 3 messages gives 1700000000000003.
        val msgId = System.currentTimeMillis() * 1000 + (runtimes[id]?.chat?.size ?: 0)
        // Recorded after the manifest was encrypted, so sendCounter - 1 is the counter of the
        // manifest packet, not of any chunk.
        mutateRuntime(id) { rt -> rt.copy(
            chat = rt.chat + ChatMessage(msgId, name, outbound = true,
                cipherName = session.stats().lastCipher, timestamp = System.currentTimeMillis(),
                counter = session.stats().sendCounter - 1,
                kind = MessageKind.DOCUMENT,
                mediaPath = f.absolutePath, mediaSize = bytes.size, mimeType = mime, mediaName = name),
            sendCounter = session.stats().sendCounter,
        )}
        // Chunks go out only after the manifest, in list order, through the same session, so each
        // gets the next ratchet counter; reordering changes what the receiver sees first.
        for (chunk in chunks) {
            val wire = session.encrypt(packPayload(PacketKind.MEDIA_CHUNK, chunk))
            transport?.send(wire)
            activeRelay()?.send(wire)
            delay(8L)
        }
    } catch (e: Throwable) {
        // A cancellation during delay goes on to the caller; any other failure leaves the message
        // in the chat with only part of the chunks sent.
        if (e is kotlinx.coroutines.CancellationException) throw e
        _state.update { it.copy(pairError = "doc-send: ${e.message}") }
    }
}
