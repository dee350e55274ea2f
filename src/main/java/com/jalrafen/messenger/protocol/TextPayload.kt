package com.jalrafen.messenger.protocol

/**
 * id is required on the wire except in the raw-text fallback, where it is generated on decode.
 */
data class TextPayload(
    val id: Long,
    val text: String,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    /** Time to live in seconds; 0 is left off the wire. */
    val ttlSec: Int = 0,
    /** Whether the message is marked view-once. */
    val viewOnce: Boolean = false,
)
