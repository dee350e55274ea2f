/*
 * Tests transport through a local relay server. Two ViewModels paired at host "relay" exchange
 * texts, delivery marks and reactions through it. Frames sent before the relay exists are flushed
 * once it starts, and the relay reconnects after a restart. A bare WebSocketRelay is checked for
 * connect and disconnect behaviour. The server is stopped after each test, and TwoDevices closes
 * both chats.
 */
package com.jalrafen.messenger.ui

import com.jalrafen.messenger.transport.WebSocketRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServices

@RunWith(RobolectricTestRunner::class)
class RelayTest : TwoDevices() {
    @After
    fun stopRelay() = LocalServices.stopRelay()

    /**
     * Holds only when every relay on both sides is connected; if there are no relays at all, all()
     * also yields true.
     */
    private fun relaysUp() = a.relays.values.all { it.isConnected() } && b.relays.values.all { it.isConnected() }

    @Test
    fun peersPairedAtRelayTalkThroughIt() {
        LocalServices.startRelay()
        connect(a, b, host = "relay")
        // Pairing at host "relay" leaves a without a UDP transport.
        assertNull(a.transport)
        waitFor { relaysUp() }
        a.sendText("přes relay")
        waitFor { b.message("přes relay") != null }
        waitFor { a.message("přes relay")!!.delivered }
        b.toggleReaction(b.message("přes relay")!!.id, "❤")
        waitFor { a.message("přes relay")!!.reactions["❤"] == setOf("peer") }
    }

    @Test
    fun framesSentBeforeTheRelayOpensAreFlushedAndItReconnectsAfterARestart() {
        // The relay server is not running yet, so the text below has to wait in a queue.
        connect(a, b, host = "relay")
        a.sendText("čeká ve frontě")
        LocalServices.startRelay()
        waitFor(30_000) { b.message("čeká ve frontě") != null }

        LocalServices.stopRelay()
        // single() also requires a to hold exactly one relay.
        waitFor { !a.relays.values.single().isConnected() }
        LocalServices.startRelay()
        waitFor(30_000) { relaysUp() }
        b.sendText("po restartu")
        waitFor { a.message("po restartu") != null }
    }

    @Test
    fun disconnectStopsTheRelayAndAConnectRightAfterStaysUp() {
        LocalServices.startRelay()
        var opened = 0
        val relay = WebSocketRelay(onMessage = {}, onConnected = { opened++ })
        relay.connect("room")
        waitFor { relay.isConnected() }
        relay.disconnect()
        assertFalse(relay.isConnected())
        LocalServices.stopRelay()
        LocalServices.startRelay()
        // After an explicit disconnect, a server restart must not bring the relay back by itself,
        // so opened stays at 1.
        Thread.sleep(2_500)
        assertFalse(relay.isConnected())
        assertEquals(1, opened)

        relay.connect("room")
        waitFor { opened == 2 }
        relay.disconnect()
        // A connect right after disconnect must still open (opened reaches 3) and still be up a
        // second later.
        relay.connect("room")
        waitFor { opened == 3 }
        Thread.sleep(1_000)
        assertTrue(relay.isConnected())
        relay.disconnect()
    }
}
