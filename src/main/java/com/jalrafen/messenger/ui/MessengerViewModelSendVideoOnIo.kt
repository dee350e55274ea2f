/*
 * Sends a video on the IO dispatcher as an encrypted manifest followed by encrypted chunks, with
 * each packet going to the UDP transport and the current relay when present. After the manifest,
 * the bytes are cached to a file and a VIDEO message pointing at it is appended to the chat before
 * any chunk is sent. Cancellation is rethrown, and other failures land in pairError.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

private suspend fun MessengerViewModel.sendVideoOnIo(
    manifest: MediaManifest,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    chatId: String, videoBytes: ByteArray,
    mime: String, fileName: String, chunks: List<ByteArray>,
) {
    withContext(Dispatchers.IO) {
        try {
            val wireM = session.encrypt(packPayload(
                PacketKind.MEDIA_MANIFEST,
                encodeMediaManifest(manifest)))
            transport?.send(wireM); activeRelay()?.send(wireM)
            // Keep a local copy of the sent video for the chat message.
            val cache = File(getApplication<Application>().cacheDir, "vid_sent_${manifest.id}${mimeToExt(mime)}")
            cache.writeBytes(videoBytes)
            // The id is the time in milliseconds times 1,000 plus the chat's current length. At
            // 1,700 ms with 3 messages, the id is 1,700,003.
            val tempId = System.currentTimeMillis() * 1_000 +
                (runtimes[chatId]?.chat?.size?.toLong() ?: 0)
            mutateRuntime(chatId) { r ->
                r.copy(chat = r.chat + ChatMessage(
                    id = tempId, text = fileName, outbound = true,
                    cipherName = session.lastCipherUsed, timestamp = System.currentTimeMillis(),
                    counter = 0,
                    kind = MessageKind.VIDEO, mediaPath = cache.absolutePath,
                    mediaSize = videoBytes.size,
                    mimeType = mime, mediaName = fileName))
            }
            for (chunk in chunks) {
                val wire = session.encrypt(packPayload(
                    PacketKind.MEDIA_CHUNK, chunk))
                transport?.send(wire); activeRelay()?.send(wire)
                // An 8 ms pause separates the chunk packets. Because it is a suspending delay, it
                // also lets cancellation stop the loop between chunks.
                delay(8)
            }
        } catch (ex: Throwable) {
            if (ex is kotlinx.coroutines.CancellationException) throw ex
            _state.update { it.copy(pairError = "video-send: ${ex.message}") }
        }
    }
}
