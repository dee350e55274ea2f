package com.jalrafen.messenger.db

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.SecureRandom

/** The database passphrase: random on first use, then kept in the "calli_db_key" preferences. */
class DatabaseKeyManager(private val context: Context) {
    @Synchronized
    fun getDbPassphrase(): ByteArray {
        val prefs = EncryptedSharedPreferences.create(
            PREFS_NAME, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        prefs.getString(KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(KEY, Base64.encodeToString(fresh, Base64.NO_WRAP)).commit()
        return fresh
    }

    companion object {
        private const val PREFS_NAME = "calli_db_key"
        private const val KEY = "passphrase"
    }
}
