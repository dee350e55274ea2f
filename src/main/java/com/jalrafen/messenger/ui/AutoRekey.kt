/*
 * Starts a key renewal on the ratchet session after a detected attack, sends the new public key to
 * the contact as a control message, then waits and closes the chat if the contact's runtime still
 * shows a rekey as pending.
 */
package com.jalrafen.messenger.ui

import android.util.Log
import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.ControlType
import kotlinx.coroutines.delay
import org.json.JSONObject

private suspend fun runAutoRekey(
    session: DoubleRatchetSession, model: MessengerViewModel,
    contactId: String, attackKind: String, attackCount: Int
) {
    try {
        val newPub = session.initiateRekey()
        // Lower-case hex with two digits per byte, so bytes 0x0A and 0xFF become "0aff"; negative
        // bytes format as unsigned.
        val pubHex = newPub.joinToString("") { "%02x".format(it) }
        val ctrl = ControlPayload(
            ControlType.REKEY_REQUEST,
            text = JSONObject().apply {
                put("reason", attackKind); put("count", attackCount); put("newDhPub", pubHex)
            }.toString()
        )
        model.sendControl(ctrl)
        Log.i("SECURITY", "REKEY_REQUEST sent to $contactId")
        // If no REKEY_ACK arrives within 30 s, raise an alert and close the chat.
        delay(30_000)
        val rt = model.runtimes[contactId]
        // A missing runtime counts as not pending, so nothing is closed.
        if (rt?.rekeyPending == true) {
            Log.e("SECURITY", "REKEY_ACK timeout — closing session for $contactId")
            model.mutateRuntime(contactId) { it.copy(
                threatLevel = ThreatLevel.RED,
                rekeyPending = false,
                lastSecurityAlert = SecurityAlert("Relace ukoncena", "Protejsek nepotvrdil obnovu sifrovani do 30 sekund. Relace byla ukoncena.", attackKind, attackCount, close = true)
            ) }
            model.closeActiveChat()
        }
    } catch (e: Throwable) {
        // Catching Throwable also catches coroutine cancellation during the wait, which then only
        // clears the pending flag.
        Log.e("SECURITY", "Auto-rekey failed: ${e.message}")
        model.mutateRuntime(contactId) { it.copy(rekeyPending = false) }
    }
}
