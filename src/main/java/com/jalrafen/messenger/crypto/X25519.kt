/*
 * Wraps Bouncy Castle X25519 using raw 32-byte keys: generating a key pair, computing an ECDH
 * shared secret, and recomputing a public key from a private one. The only state is a shared
 * SecureRandom used for generation.
 */
package com.jalrafen.messenger.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object X25519 {

    data class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    private val random = SecureRandom()

    fun generate(): KeyPair {
        val priv = X25519PrivateKeyParameters(random)
        val pub  = priv.generatePublicKey()
        /**
         * encoded returns the raw 32-byte key bytes that sharedSecret and publicKeyFromPrivate
         * expect.
         */
        return KeyPair(priv.encoded, pub.encoded)
    }

    /** ECDH shared secret between our private key and their public key. */
    fun sharedSecret(ourPrivate: ByteArray, theirPublic: ByteArray): ByteArray {
        require(ourPrivate.size == 32)  { "X25519 private key must be 32 bytes" }
        require(theirPublic.size == 32) { "X25519 public key must be 32 bytes" }
        val agreement = X25519Agreement()
        // Offset 0 means the key is read from the first 32 bytes of the array.
        agreement.init(X25519PrivateKeyParameters(ourPrivate, 0))
        val secret = ByteArray(32)
        // Writes the 32-byte agreement result into secret starting at index 0.
        agreement.calculateAgreement(X25519PublicKeyParameters(theirPublic, 0), secret, 0)
        return secret
    }

    fun publicKeyFromPrivate(privateKey: ByteArray): ByteArray {
        require(privateKey.size == 32) { "X25519 private key must be 32 bytes" }
        // Gives the same public key that generate returns alongside this private key.
        return X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded
    }
}
