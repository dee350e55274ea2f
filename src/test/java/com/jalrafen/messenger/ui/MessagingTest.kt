package com.jalrafen.messenger.ui

import android.app.NotificationManager
import com.jalrafen.messenger.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest : TwoDevices() {
    /**
     * Sends from a to b and returns b's copy once a has its delivery receipt.
     */
    private fun exchange(text: String): ChatMessage {
        a.sendText(text)
        waitFor { b.message(text) != null }
        // The receipt is applied on the packet thread, so the test acts on the message only after it.
        waitFor { a.message(text)!!.delivered }
        return b.message(text)!!
    }

    @Test
    fun pairReportsItsErrorsAndAKeyChange() {
        // "abc" fails the length check; the 64-character "zz" key passes that check and fails hex
        // parsing instead.
        a.updateDraft { copy(draftPeerKey = "abc") }
        assertFalse(a.pair())
        assertEquals("Klíč musí mít 64 hex znaků", a.state.value.pairError)
        a.updateDraft { copy(draftPeerKey = "zz".repeat(32)) }
        assertFalse(a.pair())
        assertTrue(a.state.value.pairError!!.startsWith("Neplatný hex"))

        connect(a, b)
        val bId = a.activeId()
        // Blocking the open contact closes its chat and makes any later pairing with that key
        // fail.
        a.toggleBlockContact(bId)
        assertNull(a.state.value.activeContactId)
        a.updateDraft { copy(draftPeerKey = b.state.value.myPublicKeyHex) }
        assertFalse(a.pair())
        assertEquals("Tento kontakt je blokovaný", a.state.value.pairError)

        // A different key at the host already paired with b raises a warning that shows the first
        // 8 hex characters of the old key.
        a.updateDraft { copy(draftPeerKey = "11".repeat(32), draftPeerHost = "127.0.0.1") }
        a.pair()
        assertEquals(b.state.value.myPublicKeyHex.take(8) + "…", a.state.value.keyChangeWarning!!.oldPubShort)
        a.dismissKeyChangeWarning()
        assertNull(a.state.value.keyChangeWarning)
    }

    @Test
    fun textGoesBothWaysWithReceiptsTypingAndNotification() {
        connect(a, b)
        a.sendTypingStart()
        waitFor { b.state.value.activeChat!!.peerIsTyping }
        val inbound = exchange("ahoj")
        // An arriving message also clears the peer's typing indicator.
        assertFalse(b.state.value.activeChat!!.peerIsTyping)
        assertEquals("Twofish-256-CBC+HMAC-SHA256", inbound.cipherName)
        // Both sides record the same ratchet counter for one message.
        assertEquals(a.message("ahoj")!!.counter, inbound.counter)
        assertEquals("Twofish-256-CBC+HMAC-SHA256", a.message("ahoj")!!.cipherName)
        b.markAllRead()
        waitFor { a.message("ahoj")!!.read }
        val nm = app().getSystemService(NotificationManager::class.java)
        waitFor { shadowOf(nm).allNotifications.any { it.extras.getString("android.text") == "ahoj" } }

        b.sendText("zpět")
        waitFor { a.message("zpět") != null }
        assertFalse(a.message("zpět")!!.outbound)
    }

    @Test
    fun replyDisappearingAndViewOnceMessages() {
        connect(a, b)
        val original = exchange("otázka")
        b.startReply(original.id)
        b.cancelReply()
        assertNull(b.state.value.activeChat!!.replyingToId)
        b.startReply(original.id)
        b.sendText("odpověď")
        waitFor { a.message("odpověď") != null }
        assertEquals(original.id, a.message("odpověď")!!.replyToId)
        assertEquals("otázka", a.message("odpověď")!!.replyToText)

        // A TTL of one second; the 1.1 s sleep below passes the expiry before the sweep.
        a.setDisappearingTtl(1)
        val gone = exchange("zmizí")
        assertTrue(gone.expiresAt > 0)
        Thread.sleep(1_100)
        b.sweepExpired()
        assertNull(b.message("zmizí"))
        val dao = AppDatabase.getInstance(app()).messageDao()
        val bId = b.activeId()
        // The database row is removed after the in-memory one, so the test polls for it.
        waitFor { io { dao.messagesFor(bId) }.none { it.text == "zmizí" } }

        a.setDisappearingTtl(0)
        a.sendText("jednou", viewOnce = true)
        waitFor { b.message("jednou") != null }
        assertTrue(b.message("jednou")!!.viewOnce)
        b.revealViewOnce(b.message("jednou")!!.id)
        assertTrue(b.message("jednou")!!.viewOnceRevealed)
        // Revealing a view-once message sets its expiry in the future.
        assertTrue(b.message("jednou")!!.expiresAt > System.currentTimeMillis())
    }

    @Test
    fun messageActionsReachThePeer() {
        connect(a, b)
        exchange("první")
        exchange("druhá")
        val first = a.message("první")!!
        a.editMessage(first.id, "opraveno")
        waitFor { b.message("opraveno")?.edited == true }
        // b did not send "druhá", so its edit is refused locally.
        b.editMessage(b.message("druhá")!!.id, "nelze")
        assertNull(b.message("nelze"))
        a.deleteForEveryone(a.message("druhá")!!.id)
        waitFor { b.message("druhá")!!.revoked }

        a.toggleReaction(first.id, "👍")
        // Reactions are keyed by emoji, with "peer" and "me" naming who reacted.
        waitFor { b.message("opraveno")!!.reactions["👍"] == setOf("peer") }
        b.toggleReaction(first.id, "👍")
        waitFor { a.message("opraveno")!!.reactions["👍"] == setOf("me", "peer") }

        a.toggleStar(first.id)
        a.toggleStar(a.message("druhá")!!.id)
        // The starred list puts the later message first.
        assertEquals(listOf("druhá", "opraveno"), a.starredMessages().map { it.message.text })
        a.setSearchQuery("opr")
        assertEquals("opr", a.state.value.activeChat!!.searchQuery)
        val dao = AppDatabase.getInstance(app()).messageDao()
        val bId = a.activeId()
        waitFor { io { dao.messagesFor(bId) }.any { it.id == first.id && it.starred } }
        a.deleteMessage(first.id)
        assertNull(a.message("opraveno"))
        waitFor { io { dao.messagesFor(bId) }.none { it.id == first.id } }
    }

    @Test
    fun contactsAndGroups() {
        connect(a, b)
        val bId = a.activeId()
        assertNull(a.lookupContactName(bId))
        a.renameContact(bId, "Bára")
        // A blank name is ignored and the earlier name stays.
        a.renameContact(bId, "  ")
        assertEquals("Bára", a.lookupContactName(bId))
        a.markContactVerified(bId)
        assertEquals(a.state.value.activeChat!!.safetyNumber, a.state.value.contacts.single { it.id == bId }.verifiedSafetyNumber)

        val group = a.createGroup("Rodina", listOf(bId))
        a.broadcastToGroup(group.id, "všem")
        waitFor { b.message("[Rodina] všem") != null }
        // "nikdo" is no known contact, so the broadcast reaches no one and adds no message.
        val other = a.createGroup("Jiní", listOf("nikdo"))
        a.broadcastToGroup(other.id, "nikomu")
        a.deleteGroup(other.id)
        assertEquals(listOf("Rodina"), a.state.value.groups.map { it.name })
        assertNull(a.message("[Jiní] nikomu"))

        a.deleteContact(bId)
        assertNull(a.state.value.activeContactId)
        assertTrue(a.state.value.contacts.none { it.id == bId })
    }

    @Test
    fun connectionsAndHistoryOutliveTheViewModel() {
        connect(a, b)
        val bId = a.activeId()
        exchange("uloženo")
        a.toggleStar(a.message("uloženo")!!.id)
        a.leaveChatKeepConnection()
        b.sendText("stále spojeno")
        waitFor { a.message("stále spojeno") != null }
        Thread.sleep(300)
        a.closeActiveChat()
        assertNull(a.state.value.activeChat)
        // Closing the chat, unlike leaving it, also drops the contact's relay.
        assertFalse(a.relays.containsKey(bId))

        // A fresh ViewModel on the same app must restore relays and history from storage.
        val again = MessengerViewModel(app())
        again.resumeLastActive()
        assertTrue(again.relays.containsKey(bId))
        again.updateDraft { copy(localPort = "16999") }
        assertTrue(again.openContact(bId))
        waitFor { again.message("uloženo")?.starred == true }
        assertNotNull(again.message("stále spojeno"))
        again.closeActiveChat()
    }
}
