package com.jalrafen.messenger.protocol

/** One encrypted data message as laid out on the wire (see Wire.kt). */
class DataMessage(
    val version: Byte,
    val cipherId: Byte,
    val counter: Int,
    val previousChainLength: Int,
    val peerPub: ByteArray,
    val nonce: ByteArray,
    val associatedData: ByteArray,
    val ciphertext: ByteArray,
)
