/*
 * Tests public-address discovery against a local STUN server, and pairing by a shared code through
 * a local MQTT broker. Two ViewModels, a and b, act as two devices bound to fixed local ports
 * 18101 and 18102. Each test starts the servers it needs and runs discovery for its devices before
 * any pairing code is set. Both chats are closed after every test.
 */
package com.jalrafen.messenger.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServices

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val a = MessengerViewModel(app()).apply { updateDraft { copy(localPort = "18101") } }
    private val b = MessengerViewModel(SecondDevice(app(), "b")).apply { updateDraft { copy(localPort = "18102") } }

    @After
    fun tearDown() {
        a.closeActiveChat()
        b.closeActiveChat()
    }

    private fun discover(vm: MessengerViewModel) {
        vm.discoverPublicAddress()
        vm.discoverPublicAddress()
        // Discovery runs in the background, so this keeps the main looper turning for up to 20 s
        // until the discovering flag drops.
        waitFor(20_000) { !vm.state.value.discoveringAddress }
    }

    @Test
    fun publicAddressComesFromStunOrTheErrorDoes() {
        LocalServices.startStunServer()
        discover(a)
        assertEquals("127.0.0.1:18101", a.state.value.publicAddress)
        LocalServices.stopStunServer()
        discover(a)
        // With no STUN server, discovery must clear the old address and set an error instead.
        assertNull(a.state.value.publicAddress)
        assertNotNull(a.state.value.pairError)
    }

    @Test
    fun peersWithTheSameCodeFindEachOtherAndPair() {
        LocalServices.startStunServer()
        LocalServices.startMqttBroker()
        discover(a)
        discover(b)
        val c = MessengerViewModel(SecondDevice(app(), "c"))
        // MqttSignaling names its client by the clock's millisecond: one apart each.
        c.setPairingCode("jiný kód")
        Thread.sleep(5)
        a.setPairingCode("4711")
        Thread.sleep(5)
        b.setPairingCode("4711")
        waitFor(20_000) { a.state.value.activeContactId != null && b.state.value.activeContactId != null }
        a.sendText("našli jsme se")
        waitFor { b.message("našli jsme se") != null }
        // This gives c, which has a different code, a second in which any wrong match would show
        // before the null check.
        Thread.sleep(1_000)
        assertNull(c.state.value.activeContactId)
        c.closeActiveChat()
    }

    @Test
    fun aCodeLeftWhileConnectingLeavesNothingOnTheBroker() {
        LocalServices.startStunServer()
        LocalServices.startMqttBroker()
        discover(a)
        discover(b)
        a.setPairingCode("odvoláno")
        // Closing the chat right after setting the code must withdraw a from the broker, so b,
        // using the same code two seconds later, finds no one.
        a.closeActiveChat()
        Thread.sleep(2_000)
        b.setPairingCode("odvoláno")
        val until = System.currentTimeMillis() + 3_000
        // Unlike a plain sleep, waitFor keeps the main looper running for the full 3 s, so a late
        // pairing would still show.
        waitFor { System.currentTimeMillis() > until }
        assertNull(b.state.value.activeContactId)
    }
}
