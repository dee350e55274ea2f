package com.jalrafen.messenger.ui

import com.jalrafen.messenger.db.MessageEntity
import org.json.JSONArray
import org.json.JSONObject

/** One message of a chat as the screen shows it. */
data class ChatMessage(
    val id: Long,
    val text: String,
    val outbound: Boolean,
    /** Cipher the message was sent or received with; null when not known. */
    val cipherName: String?,
    val timestamp: Long,
    val counter: Int,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    /** Epoch millis after which the message is gone; 0 keeps it. */
    val expiresAt: Long = 0,
    val viewOnce: Boolean = false,
    val viewOnceRevealed: Boolean = false,
    val kind: MessageKind = MessageKind.TEXT,
    val mediaPath: String? = null,
    val mediaSize: Int = 0,
    val voiceDurationMs: Int = 0,
    val mimeType: String? = null,
    val mediaName: String? = null,
    val revoked: Boolean = false,
    val starred: Boolean = false,
    val edited: Boolean = false,
    val delivered: Boolean = false,
    val read: Boolean = false,
    /** Emoji to the set of who reacted with it: "me" and/or "peer". */
    val reactions: Map<String, Set<String>> = emptyMap(),
) {
    /** Only our own text messages that were not revoked can be edited. */
    fun editable(): Boolean = outbound && kind == MessageKind.TEXT && !revoked

    fun toEntity(contactId: String): MessageEntity = MessageEntity(
        id = id,
        contactId = contactId,
        text = text,
        outbound = outbound,
        cipher = cipherName.orEmpty(),
        timestamp = timestamp,
        counter = counter,
        delivered = delivered,
        read = read,
        deletedForAll = revoked,
        starred = starred,
        replyToId = replyToId,
        replyToText = replyToText,
        edited = edited,
        reactionsJson = if (reactions.isEmpty()) null else
            JSONObject().apply { reactions.forEach { (emoji, who) -> put(emoji, JSONArray(who.toList())) } }.toString(),
        expiresAt = expiresAt,
        viewOnce = viewOnce,
        viewOnceRevealed = viewOnceRevealed,
        kind = kind.name,
        mediaPath = mediaPath,
        mediaDurationMs = voiceDurationMs,
        mediaBytes = mediaSize,
        mimeType = mimeType,
        fileName = mediaName,
    )
}

fun toChatMessage(e: MessageEntity): ChatMessage = ChatMessage(
    id = e.id,
    text = e.text,
    outbound = e.outbound,
    cipherName = e.cipher.ifEmpty { null },
    timestamp = e.timestamp,
    counter = e.counter,
    replyToId = e.replyToId,
    replyToText = e.replyToText,
    expiresAt = e.expiresAt,
    viewOnce = e.viewOnce,
    viewOnceRevealed = e.viewOnceRevealed,
    kind = runCatching { MessageKind.valueOf(e.kind) }.getOrDefault(MessageKind.TEXT),
    mediaPath = e.mediaPath,
    mediaSize = e.mediaBytes,
    voiceDurationMs = e.mediaDurationMs,
    mimeType = e.mimeType,
    mediaName = e.fileName,
    revoked = e.deletedForAll,
    starred = e.starred,
    edited = e.edited,
    delivered = e.delivered,
    read = e.read,
    reactions = e.reactionsJson?.let { json ->
        val o = JSONObject(json)
        o.keys().asSequence().associateWith { emoji ->
            val who = o.getJSONArray(emoji)
            (0 until who.length()).map { who.getString(it) }.toSet()
        }
    } ?: emptyMap(),
)
