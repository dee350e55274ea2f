/*
 * Tests how a ViewModel treats hostile traffic and rekeying. Most tests drive it through a RawPeer
 * that replays, corrupts or malforms packets. Each test then checks the active chat's security
 * log, attack counters, threat level and stored log, and the REKEY_REQUEST the ViewModel sends
 * back. Another test rekeys from the peer's side and checks the new safety number, the
 * notification and that traffic still flows. The last test pairs two ViewModels, sends junk to one
 * of them and expects both to rekey. runtime() reads a's active chat and throws if there is none.
 */
package com.jalrafen.messenger.ui

import android.app.NotificationManager
import com.jalrafen.messenger.data.SecurityLogStore
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.ControlType
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.TextPayload
import com.jalrafen.messenger.protocol.encodeTextPayload
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val a = MessengerViewModel(app())

    @After
    fun tearDown() = a.closeActiveChat()

    private fun runtime() = a.state.value.activeChat!!

    private fun text(peer: RawPeer, id: Long, text: String) {
        peer.send(PacketKind.TEXT, encodeTextPayload(TextPayload(id, text)))
        waitFor { a.message(text) != null }
    }

    @Test
    fun attacksAreClassifiedLoggedKeptAndStartARekey() {
        val peer = RawPeer(a, 18_001).apply { pair() }
        val wire = peer.send(PacketKind.TEXT, encodeTextPayload(TextPayload(1, "jednou")))
        waitFor { a.message("jednou") != null }
        // Resending the same ciphertext must be logged as "out_of_order" and counted as one
        // replay, while the threat level stays GREEN.
        peer.transport.send(wire)
        waitFor { runtime().securityLog.any { it.kind == "out_of_order" } }
        assertEquals(1, runtime().replayAttempts)
        assertEquals(ThreatLevel.GREEN, runtime().threatLevel)

        // Encrypts three zero bytes and then adds 1 to the last ciphertext byte, so decryption
        // fails. The ViewModel must log "decrypt_failed", count one tamper attempt, move to YELLOW
        // and ask this peer to rekey.
        peer.transport.send(peer.session.encrypt(ByteArray(3)).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        waitFor { runtime().securityLog.any { it.kind == "decrypt_failed" } }
        peer.nextControl(ControlType.REKEY_REQUEST)
        assertTrue(runtime().rekeyPending)
        assertEquals(1, runtime().tamperAttempts)
        assertEquals(ThreatLevel.YELLOW, runtime().threatLevel)
        assertEquals(1, runtime().recentAttacks.size)

        // Three more bad packets follow: a plaintext whose first byte is 3, a CONTROL body that is
        // not complete JSON, and a one-byte plaintext. Together with the earlier two, they must
        // produce all four kinds listed below.
        peer.transport.send(peer.session.encrypt(ByteArray(3)).also { it[0] = 3 })
        peer.send(PacketKind.CONTROL, "{".toByteArray())
        peer.transport.send(peer.session.encrypt(byteArrayOf(0x7f)))
        waitFor { runtime().securityLog.any { it.kind == "format_error" } }
        val kinds = listOf("out_of_order", "decrypt_failed", "version_mismatch", "format_error")
        assertTrue(runtime().securityLog.map { it.kind }.containsAll(kinds))
        val id = a.activeId()
        // The log is also persisted per contact, which may happen after the in-memory log updates,
        // hence the wait.
        waitFor { SecurityLogStore(app()).loadForContact(id).map { it.kind }.containsAll(kinds) }
    }

    @Test
    fun peerRekeyIsAcknowledgedAndBothSidesTalkUnderTheNewKeys() {
        val peer = RawPeer(a, 18_011).apply { pair() }
        val before = runtime().safetyNumber
        assertEquals(peer.session.safetyNumber(), before)

        // A rekey request whose newDhPub is not a usable key must change nothing: the next text
        // still decrypts and rekeyCount stays 0.
        peer.sendControl(ControlPayload(ControlType.REKEY_REQUEST, text = JSONObject().put("newDhPub", "abc").toString()))
        text(peer, 1, "stále stejné klíče")
        assertEquals(0, runtime().rekeyCount)

        // Here the peer starts a real rekey. The ViewModel replies with REKEY_ACK carrying its new
        // public key, and the peer finishes as the initiator.
        val newPub = peer.session.initiateRekey()
        peer.sendControl(ControlPayload(ControlType.REKEY_REQUEST,
            text = JSONObject().put("newDhPub", newPub.toHex()).put("reason", "test").put("count", 2).toString()))
        val ack = peer.nextControl(ControlType.REKEY_ACK)
        peer.session.completeRekey(JSONObject(ack.text!!).getString("newDhPub").hexToBytes(), weInitiated = true)

        waitFor { runtime().rekeyCount == 1 }
        // After a completed rekey the level is RED, and the alert takes its kind from the
        // request's "reason" field.
        assertEquals(ThreatLevel.RED, runtime().threatLevel)
        assertNotEquals(before, runtime().safetyNumber)
        assertEquals(peer.session.safetyNumber(), runtime().safetyNumber)
        assertEquals("test", runtime().lastSecurityAlert!!.attackKind)
        assertTrue(runtime().securityLog.any { it.kind == "rekey_completed" })
        val nm = app().getSystemService(NotificationManager::class.java)
        waitFor { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Sifrovani obnoveno" } }

        text(peer, 2, "nové klíče")
        a.markAllRead()
        // markAllRead sends a READ_RECEIPT for the newest message, id 2, under the new keys.
        assertEquals(2L, peer.nextControl(ControlType.READ_RECEIPT).targetId)
        a.dismissSecurityAlert()
        assertNull(runtime().lastSecurityAlert)
    }

    @Test
    fun anAttackOnOnePeerRekeysBothViewModels() {
        val b = MessengerViewModel(SecondDevice(app(), "b"))
        connect(a, b)
        assertEquals(a.state.value.activeChat!!.safetyNumber, b.state.value.activeChat!!.safetyNumber)
        val before = runtime().safetyNumber
        DatagramSocket().use { s ->
            val junk = ByteArray(120).also { it[0] = 2; it[1] = 5; it[5] = 9 }
            s.send(DatagramPacket(junk, junk.size, InetAddress.getLoopbackAddress(), a.state.value.localPort.toInt()))
        }
        // The attack on a must end with both sides rekeyed once and agreeing on a new safety
        // number, and texts must then flow both ways.
        waitFor { runtime().rekeyCount == 1 && b.state.value.activeChat!!.rekeyCount == 1 }
        assertEquals(runtime().safetyNumber, b.state.value.activeChat!!.safetyNumber)
        assertNotEquals(before, runtime().safetyNumber)
        a.sendText("po obnově")
        waitFor { b.message("po obnově") != null }
        b.sendText("i zpět")
        waitFor { a.message("i zpět") != null }
        b.closeActiveChat()
    }
}
