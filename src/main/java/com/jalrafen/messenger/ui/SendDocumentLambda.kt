/*
 * Captures a document send's arguments as a runtime-updating function; each invoke passes them,
 * with the given ChatRuntime, to sendDocumentUpdate.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.DoubleRatchetSession
import java.io.File

class SendDocumentLambda(
    private val timestamp: Long,
    private val contactId: String,
    private val session: DoubleRatchetSession,
    private val file: File,
    private val bytes: ByteArray,
    private val fileName: String
) : (ChatRuntime) -> ChatRuntime {
    override fun invoke(runtime: ChatRuntime): ChatRuntime = sendDocumentUpdate(timestamp, contactId, session, file, bytes, fileName, runtime)
}
