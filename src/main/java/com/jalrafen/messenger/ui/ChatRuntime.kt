package com.jalrafen.messenger.ui

/** Per-conversation UI state (the data shown in each chat window). */
data class ChatRuntime(
    val contactId: String,
    val chat: List<ChatMessage> = emptyList(),
    val sendCounter: Int = 0,
    val rxCounter: Int = 0,
    val lastCipher: String = "-",
    val cipherUsage: Map<String, Int> = emptyMap(),
    val tamperAttempts: Int = 0,
    val replayAttempts: Int = 0,
    val securityLog: List<SecurityLogEntry> = emptyList(),
    val safetyNumber: String? = null,
    val callActive: Boolean = false,
    val audioFramesIn: Int = 0,
    val audioFramesOut: Int = 0,
    val peerIsTyping: Boolean = false,
    val peerTypingExpiresAt: Long = 0L,
    val replyingToId: Long? = null,
    val replyingToText: String? = null,
    // Timestamps of recent attacks, the derived threat level and re-key state.
    val recentAttacks: List<Long> = emptyList(),
    val threatLevel: ThreatLevel = ThreatLevel.GREEN,
    val rekeyPending: Boolean = false,
    val rekeyCount: Int = 0,
    // Security warning shown for this chat, if any - see [SecurityAlert].
    val lastSecurityAlert: SecurityAlert? = null,
    val incomingRinging: Boolean = false,
    val outgoingRinging: Boolean = false,
    /** Per-chat message search: non-blank = show only matching messages. */
    val searchQuery: String = "",
)
