package com.jalrafen.messenger.protocol

/** Plaintext-side packet kind. Encoded as the leading byte of a payload. */
enum class PacketKind(val id: Byte) {
    TEXT(0x01),
    AUDIO(0x02),
    CONTROL(0x03),
    HEARTBEAT(0x04),
    VOICE_NOTE(0x05),
    MEDIA_MANIFEST(0x06),
    MEDIA_CHUNK(0x07);

    companion object {
        /**
         * Returns null for an unassigned byte rather than throwing, so callers decide how to treat
         * unknown kinds.
         */
        fun from(b: Byte): PacketKind? = entries.firstOrNull { it.id == b }
    }
}
