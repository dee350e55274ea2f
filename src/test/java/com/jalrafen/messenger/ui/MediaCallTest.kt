package com.jalrafen.messenger.ui

import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.encodeMediaChunk
import com.jalrafen.messenger.protocol.encodeMediaManifest
import com.jalrafen.messenger.protocol.prepareMedia
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.RecordingMediaRecorder

/**
 * RecordingMediaRecorder writes RecordingMediaRecorder.audio as the recording, which the
 * voice-note test compares byte for byte.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaRecorder::class])
class MediaCallTest : TwoDevices() {
    /**
     * Only inbound messages count, because b's chat also holds what b sent.
     */
    private fun received(kind: MessageKind): ChatMessage? = b.chat().firstOrNull { it.kind == kind && !it.outbound }

    @Test
    fun imagesDocumentsAndVideosArriveWhole() {
        connect(a, b)
        val image = ByteArray(5_000) { (it % 251).toByte() }
        a.sendImage(image, "image/png", "fotka.png")
        a.sendDocument("smlouva".toByteArray(), "application/pdf", "smlouva.pdf")
        a.sendVideo(ByteArray(2_500) { 7 }, "video/mp4", "klip.mp4")
        // This depends on MessageKind declaration order: every entry after the first two must be a
        // kind sent above, or the wait times out.
        waitFor { MessageKind.entries.drop(2).all { received(it) != null } }

        val img = received(MessageKind.IMAGE)!!
        assertEquals(5_000, img.mediaSize)
        assertEquals("image/png", img.mimeType)
        assertEquals("fotka.png", img.mediaName)
        assertTrue(File(img.mediaPath!!).name.startsWith("img_"))
        assertArrayEquals(image, File(img.mediaPath!!).readBytes())
        val doc = received(MessageKind.DOCUMENT)!!
        assertEquals("smlouva.pdf", doc.text)
        assertTrue(File(doc.mediaPath!!).name.startsWith("doc_"))
        assertTrue(File(received(MessageKind.VIDEO)!!.mediaPath!!).name.startsWith("vid_"))
        // Each of the three media sends leaves exactly one outbound entry on the sender's side.
        assertEquals(3, a.chat().count { it.outbound && it.kind != MessageKind.TEXT })
    }

    @Test
    fun aCorruptedChunkGivesNoEntry() {
        // RawPeer sends to port - 1, so the ViewModel is bound to 18200.
        val peer = RawPeer(a, 18_201).apply { pair() }
        val (manifest, chunks) = prepareMedia(ByteArray(3_000) { 1 }, "image/png", "x.png")
        peer.send(PacketKind.MEDIA_MANIFEST, encodeMediaManifest(manifest))
        // The data is all ones, so writing 9 into byte 0 changes every chunk and the reassembled
        // hash cannot match.
        chunks.forEach { c -> peer.send(PacketKind.MEDIA_CHUNK, encodeMediaChunk(manifest.id, c.index, c.bytes.copyOf().also { it[0] = 9 })) }
        // The text follows the chunks, so waiting for it gives them time to be handled before
        // checking that no image was added.
        peer.send(PacketKind.TEXT, "konec".toByteArray())
        waitFor { a.message("konec") != null }
        assertTrue(a.chat().none { it.kind == MessageKind.IMAGE })
    }

    @Test
    fun voiceNotesAreRecordedSentAndPlayed() {
        connect(a, b)
        RecordingMediaRecorder.audio = ByteArray(800) { 3 }
        a.startVoiceRecording()
        // Cancelling and then stopping without an active recording must send nothing; only one
        // voice note is expected.
        a.cancelVoiceRecording()
        a.stopAndSendVoiceNote()
        a.startVoiceRecording()
        // The recording lasts at least 50 ms, which the received duration must reflect.
        Thread.sleep(50)
        a.stopAndSendVoiceNote()
        waitFor { received(MessageKind.VOICE_NOTE) != null }
        val note = received(MessageKind.VOICE_NOTE)!!
        assertTrue(note.voiceDurationMs >= 50)
        assertArrayEquals(RecordingMediaRecorder.audio, File(note.mediaPath!!).readBytes())
        assertEquals(1, a.chat().count { it.kind == MessageKind.VOICE_NOTE })
        assertEquals(800, a.chat().single { it.kind == MessageKind.VOICE_NOTE }.mediaSize)

        // The shadow player reports a 1000 ms clip with no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // The same tag gives the same cache folder as device b.
        val cache = SecondDevice(app(), "b").cacheDir
        b.playVoiceNote(note.mediaPath!!)
        // Playback works on its own vn_ copy in the cache, never on the stored file itself.
        assertTrue(cache.listFiles()!!.any { it.name.startsWith("vn_") && it.name.endsWith(".m4a") && it.path != note.mediaPath })
        b.stopVoicePlayback()
        // After stopping, the playback copy is deleted and only the received note remains.
        assertEquals(listOf(note.mediaPath), cache.listFiles()!!.filter { it.name.startsWith("vn_") }.map { it.path })
    }

    @Test
    fun callsRingStreamAudioBothWaysAndHangUp() {
        // Each read sleeps 20 ms and fills the whole buffer, which paces the audio frames on both
        // ends.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        connect(a, b)
        a.startCall()
        waitFor { b.state.value.activeChat!!.incomingRinging }
        assertTrue(a.state.value.activeChat!!.outgoingRinging)
        val nm = app().getSystemService(NotificationManager::class.java)
        waitFor { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Prichozi hovor" } }
        b.declineCall()
        waitFor { !a.state.value.activeChat!!.outgoingRinging }

        a.startCall()
        waitFor { b.state.value.activeChat!!.incomingRinging }
        b.acceptCall()
        waitFor { a.state.value.activeChat!!.callActive }
        waitFor {
            val ra = a.state.value.activeChat!!
            val rb = b.state.value.activeChat!!
            ra.audioFramesOut > 5 && ra.audioFramesIn > 5 && rb.audioFramesOut > 5 && rb.audioFramesIn > 5
        }
        a.stopCall()
        waitFor { !b.state.value.activeChat!!.callActive }
        assertFalse(a.state.value.activeChat!!.callActive)

        a.startCall()
        // The main looper runs just over 30 s so the unanswered ring times out without a reply
        // from b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(a.state.value.activeChat!!.outgoingRinging)

        b.startCall()
        waitFor { a.state.value.activeChat!!.incomingRinging }
        a.acceptCall()
        waitFor { b.state.value.activeChat!!.callActive }
        // Clearing the store calls a's onCleared, and that must end the call on b's side too.
        ViewModelStore().apply { put("a", a) }.clear()
        waitFor { !b.state.value.activeChat!!.callActive }
        // The audio source is static shadow state, so it is cleared to keep it out of other tests.
        ShadowAudioRecord.clearSource()
    }
}
