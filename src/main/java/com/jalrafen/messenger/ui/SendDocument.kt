package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.MediaManifest
import com.jalrafen.messenger.transport.UdpTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a document on the IO dispatcher, since the send path writes a
 * local copy of the file.
 */
internal suspend fun MessengerViewModel.sendDocument(
    manifest: MediaManifest,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    mime: String,
    bytes: ByteArray,
    id: String,
    chunks: List<ByteArray>,
    name: String,
) = withContext(Dispatchers.IO) {
    // Runs the whole send on the IO dispatcher, so the manifest, the file write and every chunk
    // stay off the main thread; the caller suspends until the last chunk is sent.
    sendDocumentChunks(manifest, session, transport, mime, bytes, id, chunks, name)
}
