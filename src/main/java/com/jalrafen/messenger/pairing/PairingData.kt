package com.jalrafen.messenger.pairing

import org.json.JSONObject

/** What a peer publishes for pairing: its public key and where it can be reached. */
data class PairingData(val publicKeyHex: String, val address: String) {
    fun toJson(): String = JSONObject().put("pub", publicKeyHex).put("addr", address).toString()

    companion object {
        fun fromJson(json: String): PairingData? = runCatching {
            val o = JSONObject(json)
            PairingData(o.getString("pub"), o.getString("addr"))
        }.getOrNull()
    }
}
