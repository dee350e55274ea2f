package com.jalrafen.messenger.ui

/**
 * @brief A starred message paired with the conversation it came from.
 */
data class StarredMessage(
    val message: ChatMessage,
    val contactId: String,
    val contactLabel: String,
)
