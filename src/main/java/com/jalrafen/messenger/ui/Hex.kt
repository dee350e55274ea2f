package com.jalrafen.messenger.ui

import com.jalrafen.messenger.crypto.compareBytesStatic

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Two hex digits a byte; throws on an odd length or a non-hex digit. */
fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "odd hex length $length" }
    return ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toInt(16).toByte() }
}

/** Unsigned lexicographic order, the one the crypto package orders keys by. */
fun ByteArray.compareBytes(other: ByteArray): Int = compareBytesStatic(this, other)

/** Short form of a public key for a contact that has no name yet. */
fun shortPubDisplay(publicKeyHex: String): String = publicKeyHex.take(8) + "…"
