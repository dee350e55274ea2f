package com.jalrafen.messenger.ui

/**
 * A key change seen for [host]: the previously known and the new short
 * public key.
 */
data class KeyChangeWarning(
    val host: String,
    val oldShortPub: String,
    val newShortPub: String,
)
