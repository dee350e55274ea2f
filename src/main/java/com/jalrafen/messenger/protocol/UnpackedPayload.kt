/*
 * Pairs the kind taken from a payload's first byte with the remaining bytes.
 */
package com.jalrafen.messenger.protocol

data class UnpackedPayload(val kind: PacketKind, val body: ByteArray)
