package com.jalrafen.messenger.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class MessageEntity(
    @PrimaryKey val id: Long,
    val contactId: String,
    val text: String,
    val outbound: Boolean,
    /** Cipher the message was sent with. */
    val cipher: String,
    val timestamp: Long,
    /** Message counter. */
    val counter: Int,
    /** Sender-side only: an outbound message the recipient has acknowledged. */
    val delivered: Boolean = false,
    /** Sender-side only: an outbound message the recipient has seen. */
    val read: Boolean = false,
    /** Unsent for everyone. */
    val deletedForAll: Boolean = false,
    /** User-pinned for later reference within the conversation. */
    val starred: Boolean = false,
    /** If this message is a reply, the id it quotes (null otherwise). */
    val replyToId: Long? = null,
    /** Snapshot of the quoted message's text. */
    val replyToText: String? = null,
    /** The body was edited after sending. */
    val edited: Boolean = false,
    /** Reactions as JSON. Null/empty = none. */
    val reactionsJson: String? = null,
    /** Disappearing messages: epoch-millis after which this is gone (0 = keep
     *  forever). */
    val expiresAt: Long = 0,
    /** View-once media. [viewOnceRevealed] is the local, sender-side mirror,
     *  set when the recipient reveals it.
     *  [kind] is "TEXT" by default. */
    val viewOnce: Boolean = false,
    val viewOnceRevealed: Boolean = false,
    val kind: String = "TEXT",
    /** Local path of the attachment file; null when there is none. */
    val mediaPath: String? = null,
    val mediaDurationMs: Int = 0,
    val mediaBytes: Int = 0,
    val mimeType: String? = null,
    val fileName: String? = null
)
