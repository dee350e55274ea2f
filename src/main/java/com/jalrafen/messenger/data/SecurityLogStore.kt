/*
 * Keeps a capped, encrypted log of security events, each tagged with a contact. The whole log is
 * stored as one JSON array string under a single preferences key. append loads every entry, adds
 * one at the end, trims the list and rewrites the array. load parses the array back and
 * loadForContact filters its result, so entries stay oldest first.
 */
package com.jalrafen.messenger.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import org.json.JSONArray
import org.json.JSONObject

// Persistent security log stored in EncryptedSharedPreferences.
class SecurityLogStore(context: Context) {
    /**
     * If the encrypted store cannot be created, the log is not kept on disk: nothing is read and
     * appends are dropped, so no entry is written in plain text.
     */
    private val prefs: SharedPreferences? = try {
        EncryptedSharedPreferences.create(
            PREFS_NAME, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Throwable) {
        null
    }

    /**
     * One log record; timestamp is wall-clock milliseconds taken at append time, and kind and
     * severity are free strings that are never checked.
     */
    data class PersistentLogEntry(
        val contactId: String,
        val kind: String,
        val detail: String,
        val timestamp: Long,
        val severity: String,
    )

    fun append(contactId: String, kind: String, detail: String, severity: String) {
        val entries = load().toMutableList()
        entries += PersistentLogEntry(
            contactId = contactId,
            kind = kind,
            detail = detail,
            timestamp = System.currentTimeMillis(),
            severity = severity,
        )
        // Keep only the last MAX_ENTRIES to avoid unbounded growth
        val trimmed = if (entries.size > MAX_ENTRIES) entries.takeLast(MAX_ENTRIES) else entries
        /**
         * Example: with 200 stored entries, the new one makes 201, takeLast drops the oldest, and
         * 200 are written back.
         */
        save(trimmed)
    }

    fun loadForContact(contactId: String): List<PersistentLogEntry> =
        load().filter { it.contactId == contactId }

    fun load(): List<PersistentLogEntry> {
        val json = prefs?.getString(KEY, null) ?: return emptyList()
        // Text that cannot be parsed, or any entry missing a field, makes the whole log read as
        // empty, so the next append overwrites it with a single entry.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                PersistentLogEntry(
                    contactId = obj.getString("cid"),
                    kind = obj.getString("k"),
                    detail = obj.getString("d"),
                    timestamp = obj.getLong("t"),
                    severity = obj.getString("s"),
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun save(entries: List<PersistentLogEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                // These short keys must match the ones load reads, or load returns an empty list.
                put("cid", e.contactId)
                put("k", e.kind)
                put("d", e.detail)
                put("t", e.timestamp)
                put("s", e.severity)
            })
        }
        prefs?.edit()?.putString(KEY, arr.toString())?.apply()
    }

    companion object {
        private const val PREFS_NAME = "calli_security_log"
        private const val KEY = "log"
        /**
         * The cap counts entries of all contacts together, so frequent events for one contact can
         * push out another contact's older entries.
         */
        private const val MAX_ENTRIES = 200
    }
}
