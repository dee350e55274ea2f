package com.jalrafen.messenger.data

import com.jalrafen.messenger.db.AppDatabase
import com.jalrafen.messenger.db.DatabaseKeyManager
import com.jalrafen.messenger.db.MessageEntity
import com.jalrafen.messenger.pairing.PairingData
import com.jalrafen.messenger.ui.app
import com.jalrafen.messenger.ui.io
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val keyA = "aa".repeat(32)
    private val keyB = "bb".repeat(32)

    @Test
    fun contactsPersistWithTheirFlags() {
        val repo = ContactsRepo(app())
        val c = Contact.createNew(keyA, "Alena", "10.0.0.5", 6001).copy(phoneNumber = "+420 111")
        repo.upsert(c)
        repo.upsert(c.copy(displayName = "Alenka"))
        repo.setBlocked(c.id, true)
        repo.setDisappearingTtl(c.id, 30)
        repo.markVerified(c.id, "1234 5678")
        Thread.sleep(5)
        repo.touch(c.id)

        val again = ContactsRepo(app()).find(Contact.idFrom(keyA))!!
        assertEquals("Alenka", again.displayName)
        assertTrue(again.blocked)
        assertEquals(30, again.disappearingTtlSec)
        assertEquals("1234 5678", again.verifiedSafetyNumber)
        assertTrue(again.lastSeenAt > c.lastSeenAt)
        assertEquals(1, ContactsRepo(app()).contacts.value.size)
        repo.remove(c.id)
        assertNull(ContactsRepo(app()).find(c.id))
    }

    @Test
    fun keyChangeIsFoundByHostOrPhoneButNotForANewPeer() {
        val repo = ContactsRepo(app())
        repo.upsert(Contact.createNew(keyA, "Alena", "10.0.0.5", 6001).copy(phoneNumber = "+420 111"))
        assertEquals(keyA, repo.detectKeyChange(keyB, "10.0.0.5", null)?.publicKeyHex)
        assertEquals(keyA, repo.detectKeyChange(keyB, "10.0.0.9", "+420 111")?.publicKeyHex)
        assertNull(repo.detectKeyChange(keyB, "10.0.0.9", "+420 222"))
        assertNull(repo.detectKeyChange(keyA, "10.0.0.5", null))
    }

    @Test
    fun groupsPersist() {
        val g = GroupsRepo(app()).create("Práce", listOf("x", "y"))
        assertEquals(g, GroupsRepo(app()).find(g.id))
        GroupsRepo(app()).remove(g.id)
        assertTrue(GroupsRepo(app()).groups.value.isEmpty())
    }

    @Test
    fun messageDaoReplacesOrdersAndDeletesOnlyExpired() {
        val dao = AppDatabase.getInstance(app()).messageDao()
        fun msg(id: Long, ts: Long, expiresAt: Long = 0) = MessageEntity(id, "dao-test", "m$id", true, "c", ts, 0, expiresAt = expiresAt)
        io {
            dao.insertAll(listOf(msg(1, 300), msg(2, 100, expiresAt = 50), msg(3, 200, expiresAt = Long.MAX_VALUE)))
            dao.insertAll(listOf(msg(1, 300).copy(text = "nové")))
        }
        assertEquals(listOf(2L, 3L, 1L), io { dao.messagesFor("dao-test") }.map { it.id })
        assertEquals("nové", io { dao.messagesFor("dao-test") }.last().text)
        io { dao.deleteExpired(1_000) }
        assertEquals(listOf(3L, 1L), io { dao.messagesFor("dao-test") }.map { it.id })
    }

    @Test
    fun databasePassphraseIsStable() {
        val first = DatabaseKeyManager(app()).getDbPassphrase()
        assertEquals(32, first.size)
        assertArrayEquals(first, DatabaseKeyManager(app()).getDbPassphrase())
    }

    @Test
    fun pairingDataRoundTripsAndBadJsonIsNull() {
        val data = PairingData(keyA, "127.0.0.1:6000")
        assertEquals(data, PairingData.fromJson(data.toJson()))
        assertNull(PairingData.fromJson("{\"pub\":1"))
    }
}
