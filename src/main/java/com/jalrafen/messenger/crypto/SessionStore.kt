/*
 * Keeps one session snapshot per contact id as a Base64 string in encrypted shared preferences,
 * plus the id of the last active contact under a reserved key. Every public method goes through
 * prefs, which builds the encrypted preferences on first use and caches them for later calls.
 */
package com.jalrafen.messenger.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Persists session snapshots to EncryptedSharedPreferences (Android Keystore).
 */
object SessionStore {
    private const val PREFS = "calli_sessions"
    /**
     * Volatile makes the instance published inside the lock visible to threads that read it
     * without locking.
     */
    @Volatile private var cached: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // Checking again under the lock keeps two racing first callers from each creating an
            // instance.
            cached?.let { return it }
            val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            // The application context is passed, so the cached singleton never holds on to an
            // Activity.
            return EncryptedSharedPreferences.create(
                PREFS, key,
                context.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).also { cached = it }
        }
    }

    /**
     * Snapshot is written with the async apply() by default. Pass durable=true to
     * write synchronously with commit().
     */
    fun save(context: Context, contactId: String, snapshot: ByteArray, durable: Boolean = false) {
        // NO_WRAP stores the snapshot as one line, and load must decode it with the same flag.
        val editor = prefs(context).edit().putString(contactId, Base64.encodeToString(snapshot, Base64.NO_WRAP))
        if (durable) editor.commit() else editor.apply()
    }

    fun load(context: Context, contactId: String): ByteArray? {
        val stored = prefs(context).getString(contactId, null) ?: return null
        // Returns null both when no entry exists and when the stored string is not valid Base64.
        return runCatching { Base64.decode(stored, Base64.NO_WRAP) }.getOrNull()
    }

    fun remove(context: Context, contactId: String) {
        prefs(context).edit().remove(contactId).apply()
    }

    fun setLastActive(context: Context, contactId: String) {
        // Stored in the same preferences as the snapshots, under a key that is not a contact id.
        prefs(context).edit().putString(LAST_CONTACT, contactId).apply()
    }

    fun getLastActive(context: Context): String? =
        prefs(context).getString(LAST_CONTACT, null)

    private const val LAST_CONTACT = "_last_active_contact"
}
