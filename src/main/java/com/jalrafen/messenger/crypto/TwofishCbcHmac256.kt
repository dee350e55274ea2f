/*
 * Implements a cipher suite as Twofish-CBC with PKCS7 padding, then HMAC-SHA256 over the
 * associated data, IV and ciphertext, giving ciphertext followed by a 32-byte tag. Both directions
 * derive separate cipher and MAC sub-keys from the caller's key. Decrypt splits off the tag and
 * checks it in constant time before any decryption. Derived sub-keys are zeroed in finally blocks.
 */
package com.jalrafen.messenger.crypto

import kotlin.text.Charsets

import java.security.MessageDigest

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.TwofishEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object TwofishCbcHmac256 : CipherSuite {
    override val id: Byte = 0x05
    override val name = "Twofish-256-CBC+HMAC-SHA256"
    override val keyLength = 32   // 256-bit
    override val nonceLength = 16 // 128-bit IV

    private const val BLOCK_SIZE = 16
    private const val TAG_SIZE   = 32 // HMAC-SHA256

    override fun encrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, ad: ByteArray): ByteArray {
        // A wrong key or IV size raises IllegalArgumentException, while ciphertext problems in
        // decrypt raise SecurityException.
        require(key.size == keyLength)    { "Twofish: key must be 32 bytes" }
        require(nonce.size == nonceLength){ "Twofish: nonce/IV must be 16 bytes" }

        // Derive separate cipher and MAC sub-keys from the key via labelled SHA-256
        val encKey = subKey("tf:ck", key)
        val macKey = subKey("tf:mk", key)

        try {
            val cipher = newCbc(forEncryption = true, encKey, nonce)
            // PKCS7 always adds 1 to 16 bytes, so a 20-byte plaintext becomes 32 bytes and a
            // 32-byte plaintext becomes 48.
            val output = ByteArray(cipher.getOutputSize(plaintext.size))
            var len = cipher.processBytes(plaintext, 0, plaintext.size, output, 0)
            len += cipher.doFinal(output, len)
            // Trims the buffer when getOutputSize over-allocated.
            val ciphertext = if (len == output.size) output else output.copyOf(len)

            // The tag covers the ad and the IV, so changing either one makes decrypt fail.
            val mac = Hkdf.hmacSha256(macKey, ad + nonce + ciphertext)
            return ciphertext + mac
        } finally {
            // Only the derived sub-keys are wiped, even when the cipher throws. The caller's key
            // is left untouched.
            encKey.fill(0)
            macKey.fill(0)
        }
    }

    override fun decrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, ad: ByteArray): ByteArray {
        require(key.size == keyLength)     { "Twofish: key must be 32 bytes" }
        require(nonce.size == nonceLength) { "Twofish: nonce/IV must be 16 bytes" }
        // An empty plaintext encrypts to exactly 48 bytes: one padded block plus the tag. Anything
        // shorter cannot be valid.
        if (ciphertext.size < BLOCK_SIZE + TAG_SIZE) throw SecurityException("Twofish: ciphertext too short")

        val actualCt  = ciphertext.copyOfRange(0, ciphertext.size - TAG_SIZE)
        val providedTag = ciphertext.copyOfRange(ciphertext.size - TAG_SIZE, ciphertext.size)

        val encKey = subKey("tf:ck", key)
        val macKey = subKey("tf:mk", key)

        try {
            // Verify MAC before decrypting (authenticate-then-decrypt)
            val expectedTag = Hkdf.hmacSha256(macKey, ad + nonce + actualCt)
            // Because of this check, padding is only examined on data that passed authentication.
            if (!constantTimeEquals(providedTag, expectedTag))
                throw SecurityException("Twofish: authentication failed")

            val cipher = newCbc(forEncryption = false, encKey, nonce)
            val output = ByteArray(cipher.getOutputSize(actualCt.size))
            var len = cipher.processBytes(actualCt, 0, actualCt.size, output, 0)
            len += try {
                cipher.doFinal(output, len)
            } catch (e: InvalidCipherTextException) {
                // A padding error behind a valid tag is reported as SecurityException, like other
                // decrypt failures.
                throw SecurityException("Twofish: invalid padding")
            }
            // The trimmed length excludes the padding that doFinal stripped.
            return output.copyOf(len)
        } finally {
            encKey.fill(0)
            macKey.fill(0)
        }
    }

    /**
     * A fresh cipher is built on each call, because a PaddedBufferedBlockCipher holds chaining
     * state.
     */
    private fun newCbc(
        forEncryption: Boolean,
        key: ByteArray,
        iv: ByteArray,
    ): PaddedBufferedBlockCipher = PaddedBufferedBlockCipher(
        CBCBlockCipher.newInstance(TwofishEngine()),
        PKCS7Padding()
    ).also { cipher ->
        cipher.init(forEncryption, ParametersWithIV(KeyParameter(key), iv))
    }

    /**
     * Returns SHA-256(label || key), which is 32 bytes and so fits Twofish's 256-bit key size.
     * Different labels give unrelated sub-keys.
     */
    private fun subKey(label: String, key: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(label.toByteArray(Charsets.UTF_8) + key)
    }

    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        // OR-ing the XOR of each byte pair visits every byte, whatever position the first mismatch
        // is at.
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
