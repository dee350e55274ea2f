package com.jalrafen.messenger.crypto

/**
 * Summary of a session's counters and last used cipher.
 */
data class SessionStats(
    val sendCounter: Int,
    val recvCounter: Int,
    val lastCipher:  String,
)
