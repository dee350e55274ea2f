package com.jalrafen.messenger.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Contacts kept as a JSON array in the "calli_contacts" preferences. */
class ContactsRepo(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _contacts = MutableStateFlow(load())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    fun find(id: String): Contact? = _contacts.value.firstOrNull { it.id == id }

    @Synchronized
    fun upsert(contact: Contact) {
        val list = _contacts.value
        save(if (list.any { it.id == contact.id }) list.map { if (it.id == contact.id) contact else it } else list + contact)
    }

    @Synchronized
    fun remove(id: String) = save(_contacts.value.filterNot { it.id == id })

    fun touch(id: String) = update(id) { it.copy(lastSeenAt = System.currentTimeMillis()) }

    fun setBlocked(id: String, blocked: Boolean) = update(id) { it.copy(blocked = blocked) }

    fun markVerified(id: String, safetyNumber: String) = update(id) { it.copy(verifiedSafetyNumber = safetyNumber) }

    fun setDisappearingTtl(id: String, ttlSec: Int) = update(id) { it.copy(disappearingTtlSec = ttlSec) }

    /** The known contact at the same host or phone number that had another key, if any. */
    fun detectKeyChange(peerPubHex: String, peerHost: String, peerPhone: String?): Contact? =
        _contacts.value.firstOrNull {
            !it.publicKeyHex.equals(peerPubHex, ignoreCase = true) &&
                ((peerHost.isNotEmpty() && it.lastHost == peerHost) || (peerPhone != null && it.phoneNumber == peerPhone))
        }

    @Synchronized
    private fun update(id: String, change: (Contact) -> Contact) =
        save(_contacts.value.map { if (it.id == id) change(it) else it })

    private fun save(list: List<Contact>) {
        _contacts.value = list
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id)
                put("pub", c.publicKeyHex)
                put("name", c.displayName)
                put("blocked", c.blocked)
                put("host", c.lastHost)
                put("port", c.lastPort)
                put("seen", c.lastSeenAt)
                c.phoneNumber?.let { put("phone", it) }
                put("ttl", c.disappearingTtlSec)
                c.verifiedSafetyNumber?.let { put("verified", it) }
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun load(): List<Contact> {
        val arr = JSONArray(prefs.getString(KEY, null) ?: return emptyList())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Contact(
                id = o.getString("id"),
                publicKeyHex = o.getString("pub"),
                displayName = o.getString("name"),
                blocked = o.optBoolean("blocked"),
                lastHost = o.getString("host"),
                lastPort = o.getInt("port"),
                lastSeenAt = o.getLong("seen"),
                phoneNumber = if (o.has("phone")) o.getString("phone") else null,
                disappearingTtlSec = o.optInt("ttl"),
                verifiedSafetyNumber = if (o.has("verified")) o.getString("verified") else null,
            )
        }
    }

    companion object {
        private const val PREFS_NAME = "calli_contacts"
        private const val KEY = "contacts"
    }
}
