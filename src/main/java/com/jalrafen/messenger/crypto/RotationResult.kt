package com.jalrafen.messenger.crypto

/** The materials a rotation yields: the cipher suite and the two AEAD inputs. */
data class RotationResult(
    val suite: CipherSuite,
    val cipherKey: ByteArray,
    val nonce: ByteArray,
)
