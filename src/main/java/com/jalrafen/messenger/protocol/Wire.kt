/*
 * Converts a DataMessage to and from the byte layout documented below. Encoding sizes one
 * big-endian buffer exactly and writes the fields in layout order. Decoding reads them back in the
 * same order and gets the nonce length from cipherById(cipherId).
 */
package com.jalrafen.messenger.protocol

import com.jalrafen.messenger.crypto.cipherById
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire layout of a data message:
 *
 *   00       1   version
 *   01       1   cipherId
 *   02..06   4   counter (BE)
 *   06..10   4   previousChainLength (BE)
 *   10..42  32   peerPub (32 raw bytes)
 *   42..    n    nonce (length depends on cipher)
 *   ..+2    2    aadLen (u16 BE)
 *   ..+m    m    associatedData
 *   ..end   *    ciphertext
 */

const val PROTOCOL_VERSION: Byte = 2
const val PUB_KEY_LENGTH = 32

fun encodeMessage(m: DataMessage): ByteArray {
    require(m.peerPub.size == PUB_KEY_LENGTH) { "peerPub must be $PUB_KEY_LENGTH bytes" }
    require(m.associatedData.size <= 0xffff) { "associatedData too large" }
    // For example, a 12-byte nonce, 5 bytes of associated data and 20 of ciphertext give
    // 10+32+12+2+5+20 = 81 bytes.
    val total = 10 + PUB_KEY_LENGTH + m.nonce.size + 2 + m.associatedData.size + m.ciphertext.size
    val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
    buf.put(m.version)
    buf.put(m.cipherId)
    buf.putInt(m.counter)
    buf.putInt(m.previousChainLength)
    buf.put(m.peerPub)
    buf.put(m.nonce)
    // The 0xffff check above keeps this cast lossless, and the decoder reads the value back as
    // unsigned.
    buf.putShort(m.associatedData.size.toShort())
    buf.put(m.associatedData)
    buf.put(m.ciphertext)
    return buf.array()
}

fun decodeMessage(bytes: ByteArray): DataMessage {
    // Covers the fixed fields plus the aadLen prefix; the nonce length is only known once cipherId
    // has been read.
    val MIN_HEADER = 10 + PUB_KEY_LENGTH + 2
    require(bytes.size >= MIN_HEADER) { "message: buffer too short" }
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
    val version = buf.get()
    val cipherId = buf.get()
    val counter = buf.int
    val prevChainLen = buf.int
    val peerPub = ByteArray(PUB_KEY_LENGTH).also { buf.get(it) }
    val nonceLen = cipherById(cipherId).nonceLength
    require(buf.remaining() >= nonceLen + 2) { "message: truncated (nonce/aad_len)" }
    val nonce = ByteArray(nonceLen).also { buf.get(it) }
    // The mask undoes sign extension, so lengths 32768..65535 stay positive.
    val aadLen = buf.short.toInt() and 0xffff
    require(buf.remaining() >= aadLen) { "message: truncated (aad)" }
    val aad = ByteArray(aadLen).also { buf.get(it) }
    // Everything after the associated data is ciphertext, which may be empty.
    val ciphertext = ByteArray(buf.remaining()).also { buf.get(it) }
    return DataMessage(version, cipherId, counter, prevChainLen, peerPub, nonce, aad, ciphertext)
}
