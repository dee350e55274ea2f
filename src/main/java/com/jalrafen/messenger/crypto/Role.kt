package com.jalrafen.messenger.crypto

/** Which half of the handshake's chain keys a side sends on. */
enum class Role { INITIATOR, RESPONDER }
