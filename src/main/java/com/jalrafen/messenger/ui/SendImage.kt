package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.MediaManifest
import com.jalrafen.messenger.transport.UdpTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends an image on the IO dispatcher, since the send path writes a
 * local copy of the file.
 */
internal suspend fun MessengerViewModel.sendImage(
    manifest: MediaManifest,
    session: DoubleRatchetSession,
    transport: UdpTransport?,
    bytes: ByteArray,
    id: String,
    chunks: List<ByteArray>,
) = withContext(Dispatchers.IO) {
    // Same dispatcher switch as for documents, so the chunk loop below never blocks the caller's
    // thread.
    sendImageChunks(manifest, session, transport, bytes, id, chunks)
}
