package com.jalrafen.messenger.data

/** WebSocket relays, tried in order. */
object RelayConfig {
    val SERVERS: List<String> = listOf("ws://relay.example:8787/ws")
}
