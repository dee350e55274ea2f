@file:JvmName("VoiceNoteRecorderKt")

package com.jalrafen.messenger.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun decodeVoiceNoteBody(body: ByteArray): Pair<Int, ByteArray>? {
    // Fewer than 7 bytes cannot hold the duration and codec tag.
    if (body.size < 7) return null
    val buf = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
    val durationMs = buf.int
    val codec = ByteArray(3); buf.get(codec)
    // Only bodies tagged "aac" are accepted; any other tag yields null.
    if (String(codec, Charsets.US_ASCII) != "aac") return null
    val audio = ByteArray(buf.remaining()); buf.get(audio)
    return durationMs to audio
}
