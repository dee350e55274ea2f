package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import java.io.File

/** The runtime with the sent document appended, as sendDocumentChunks records it. */
fun sendDocumentUpdate(
    timestamp: Long,
    contactId: String,
    session: DoubleRatchetSession,
    file: File,
    bytes: ByteArray,
    fileName: String,
    runtime: ChatRuntime,
): ChatRuntime = runtime.copy(
    chat = runtime.chat + ChatMessage(timestamp * 1000 + runtime.chat.size, fileName, outbound = true,
        cipherName = session.stats().lastCipher, timestamp = timestamp,
        counter = session.stats().sendCounter - 1,
        kind = MessageKind.DOCUMENT,
        mediaPath = file.absolutePath, mediaSize = bytes.size, mediaName = fileName),
    sendCounter = session.stats().sendCounter,
)
