package com.jalrafen.messenger.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test
    fun payloadKindIsPackedAndAnUnknownKindRefused() {
        val unpacked = unpackPayload(packPayload(PacketKind.MEDIA_CHUNK, byteArrayOf(9)))
        assertEquals(PacketKind.MEDIA_CHUNK, unpacked.kind)
        assertArrayEquals(byteArrayOf(9), unpacked.body)
        // 0x7f is not a PacketKind value, so unpacking must throw rather than fall back to some
        // default kind.
        assertThrows(IllegalStateException::class.java) { unpackPayload(byteArrayOf(0x7f, 1)) }
    }

    @Test
    fun textPayloadKeepsOptionalFieldsAndFallsBackToRawText() {
        val full = TextPayload(5, "ahoj", replyToId = 4, replyToText = "čau", ttlSec = 30, viewOnce = true)
        assertEquals(full, decodeTextPayload(encodeTextPayload(full)))
        val plain = TextPayload(6, "jen text")
        assertEquals(plain, decodeTextPayload(encodeTextPayload(plain)))
        // Bytes that are not an encoded TextPayload still decode, with the raw bytes used as the
        // text.
        assertEquals("raw", decodeTextPayload("raw".toByteArray()).text)
    }

    @Test
    fun controlPayloadRoundTripsAndAnUnknownTypeIsNull() {
        val ctrl = ControlPayload(ControlType.REACTION, targetId = 7, text = "👍")
        assertEquals(ctrl, decodeControlPayload(encodeControlPayload(ctrl)))
        assertNull(decodeControlPayload("""{"type":"nope"}""".toByteArray()))
        assertNull(decodeControlPayload("not json".toByteArray()))
    }

    @Test
    fun dataMessageRoundTripsAndATruncatedBufferIsRefused() {
        val m = DataMessage(2, 0x05, 3, 0, ByteArray(32) { 1 }, ByteArray(16) { 2 }, byteArrayOf(7), byteArrayOf(8, 9))
        val wire = encodeMessage(m)
        val back = decodeMessage(wire)
        assertEquals(3, back.counter)
        assertArrayEquals(m.nonce, back.nonce)
        assertArrayEquals(m.associatedData, back.associatedData)
        assertArrayEquals(m.ciphertext, back.ciphertext)
        // Keeping only the first 50 bytes cuts the message short; decoding must throw instead of
        // reading past the end.
        assertThrows(IllegalArgumentException::class.java) { decodeMessage(wire.copyOf(50)) }
    }

    @Test
    fun mediaIsSplitAndReassembledOutOfOrderAndCheckedBySha256() {
        // Three full chunks plus 10 bytes, so the count rounds up to 4 and the last chunk is
        // partial.
        val bytes = ByteArray(3 * MEDIA_CHUNK_SIZE + 10) { (it * 7).toByte() }
        val (manifest, chunks) = prepareMedia(bytes, "image/png", "a.png")
        assertEquals(4, manifest.chunkCount)
        assertEquals(manifest, decodeMediaManifest(encodeMediaManifest(manifest)))
        assertNull(decodeMediaManifest("{}".toByteArray()))
        // Five zero bytes are not a valid chunk, so decoding returns null rather than throwing.
        assertNull(decodeMediaChunk(ByteArray(5)))

        val assembler = MediaAssembler(manifest)
        // Chunks 3, 2 and 1 arrive in that order, and chunk 0 is held back so that isComplete
        // stays false until the very end.
        for (c in chunks.drop(1).reversed()) {
            val wire = decodeMediaChunk(encodeMediaChunk(manifest.id, c.index, c.bytes))!!
            assertEquals(manifest.id, wire.mediaId)
            assembler.addChunk(wire.index, wire.data)
        }
        assertFalse(assembler.isComplete)
        assembler.addChunk(0, chunks[0].bytes)
        assertTrue(assembler.isComplete)
        assertArrayEquals(bytes, assembler.finalize())

        val corrupted = MediaAssembler(manifest)
        // Every chunk arrives, but each has its first byte changed, so the data no longer matches
        // the manifest's SHA-256 and finalize gives null.
        chunks.forEach { corrupted.addChunk(it.index, it.bytes.copyOf().also { b -> b[0] = (b[0] + 1).toByte() }) }
        assertNull(corrupted.finalize())
    }
}
