package com.jalrafen.messenger.ui

/**
 * A key change seen for [peerHost]: the previously known and the new short
 * public key.
 */
data class KeyChangeWarning(
    val peerHost: String,
    val oldPubShort: String,
    val newPubShort: String,
)
