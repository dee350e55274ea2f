package com.jalrafen.messenger.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Owns the device's X25519 identity key at rest.
 *
 * The X25519 private key never leaves this class in plaintext form on disk. It is wrapped by
 * an AES-256-GCM key that is **generated inside the Android Keystore and is non-extractable**:
 * the raw wrapping key never exists in application memory. The wrapped blob
 * ([iv] : [ciphertext]) is what gets persisted in SharedPreferences.
 *
 * ### Threat-model limits
 *
 *  - **On-device attack.** An attacker with root/debugger on a *running, unlocked* device can
 *    ask the Keystore to decrypt. The wrapping key is not gated behind user authentication.
 *  - **Reinstall = new identity.** Uninstalling wipes both the prefs blob and the Keystore
 *    entry, so a reinstalled app gets a fresh identity key.
 */
class SecureKeyStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns the existing identity keypair, creating + persisting a fresh one on first run. */
    fun loadOrCreateIdentity(): X25519.KeyPair {
        // The return inside runCatching leaves the function directly on success. A blob that can
        // never be unwrapped (malformed, bad Base64, a failed GCM tag or no Keystore key) falls
        // through to a fresh identity and overwrites the stored one.
        prefs.getString(KEY_IDENTITY, null)?.let { wrapped ->
            runCatching { return unwrapIdentity(wrapped) }
                .onFailure {
                    // Any other error, such as a passing Keystore or provider fault, is thrown, so
                    // the stored identity is kept for the next try.
                    if (it !is IllegalArgumentException && it !is IllegalStateException && it !is AEADBadTagException) throw it
                }
        }
        val fresh = X25519.generate()
        val blob = wrapIdentity(fresh.privateKey)
        // apply() writes asynchronously, so the blob may not be on disk yet when the new key pair
        // is returned.
        prefs.edit().putString(KEY_IDENTITY, blob).apply()
        return fresh
    }

    /**
     * Discards the current identity and mints a fresh one. This changes the device's static key.
     */
    fun resetIdentity(): X25519.KeyPair {
        // The blob is removed before the Keystore key is deleted. Both must go so that
        // loadOrCreateIdentity cannot unwrap the old identity.
        prefs.edit().remove(KEY_IDENTITY).apply()
        deleteKeystoreKey()
        return loadOrCreateIdentity()
    }

    // ------------------------------------------------------------------ wrapping

    private fun wrapIdentity(plain: ByteArray): String {
        val key = getOrCreateWrapKey()
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The IV is read after init because the Keystore generated it. It must be stored alongside
        // the ciphertext for decryption to work.
        val iv = cipher.iv
        val ct = cipher.doFinal(plain)
        val b64 = Base64.NO_WRAP
        // The format is "base64(iv):base64(ct)". NO_WRAP keeps ':' out of both halves, so
        // unwrapIdentity can split on it.
        return Base64.encodeToString(iv, b64) + ":" + Base64.encodeToString(ct, b64)
    }

    private fun unwrapIdentity(blob: String): X25519.KeyPair {
        val parts = blob.split(":")
        require(parts.size == 2) { "malformed wrapped identity" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ct = Base64.decode(parts[1], Base64.NO_WRAP)
        // With no Keystore entry the blob cannot be decrypted, so this throws and
        // loadOrCreateIdentity mints a new identity.
        val key = loadWrapKey() ?: error("keystore key missing")
        val cipher = Cipher.getInstance(TRANSFORM)
        // The IV stored in the blob is passed back in, and the tag length is 128 bits. A wrong key
        // or a tampered blob makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val priv = cipher.doFinal(ct)
        // Only the private key is persisted. The public key is always recomputed from it, so the
        // two can never disagree.
        val pub = X25519.publicKeyFromPrivate(priv)
        return X25519.KeyPair(priv, pub)
    }

    private fun loadWrapKey(): SecretKey? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return ks.getKey(KEYSTORE_ALIAS, null) as? SecretKey
    }

    private fun getOrCreateWrapKey(): SecretKey {
        // An existing key is reused, so every blob written under this alias stays readable.
        loadWrapKey()?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        // No user-authentication requirement is set, so the key can be used whenever the app runs.
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // The Keystore picks a fresh random IV for every encryption.
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun deleteKeystoreKey() {
        // Failures are swallowed, so a reset proceeds even if the entry is already gone.
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.deleteEntry(KEYSTORE_ALIAS)
        }
    }

    companion object {
        private const val PREFS_NAME = "calli_identity"
        private const val KEY_IDENTITY = "wrapped_x25519_priv"
        private const val KEYSTORE_ALIAS = "com.jalrafen.messenger.identity.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
