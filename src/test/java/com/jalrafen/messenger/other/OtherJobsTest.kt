package com.jalrafen.messenger.other

import android.content.ContentValues
import android.content.Context
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Environment
import android.provider.ContactsContract
import com.jalrafen.messenger.audio.OpusCodec
import com.jalrafen.messenger.audio.VoiceNotePlayer
import com.jalrafen.messenger.audio.VoiceNoteRecorder
import com.jalrafen.messenger.audio.WebRtcCallController
import com.jalrafen.messenger.audio.decodeVoiceNoteBody
import com.jalrafen.messenger.data.BackupManager
import com.jalrafen.messenger.data.ThemeMode
import com.jalrafen.messenger.data.ThemePreference
import com.jalrafen.messenger.pairing.PhoneLookup
import com.jalrafen.messenger.transport.IPv6Support
import com.jalrafen.messenger.transport.LanDiscovery
import com.jalrafen.messenger.ui.ChatMessage
import com.jalrafen.messenger.ui.ContactInfo
import com.jalrafen.messenger.ui.TimestampComparator
import com.jalrafen.messenger.ui.app
import com.jalrafen.messenger.ui.resolvePickedContact
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.ContactsProviderStub
import stubs.RecordingMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaRecorder::class])
class OtherJobsTest {
    @Test
    fun backupsAreCreatedRestoredAndPruned() {
        val ctx = app()
        val manager = BackupManager(ctx)
        assertThrows(IllegalArgumentException::class.java) { manager.createBackup("short") }
        ctx.getSharedPreferences("calli_contacts", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        val media = File(ctx.cacheDir, "img_recv_1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val db = ctx.getDatabasePath("calli_messages.db").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7)) }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Call-i").apply { mkdirs() }
        val old = (1..3).map { File(dir, "backup_2020-01-0${it}_10-00.calli-backup").apply { writeText("old"); setLastModified(it * 1000L) } }

        val result = manager.createBackup("správné heslo")
        assertTrue(result.error, result.success)
        val file = File(result.path!!)
        assertEquals(dir, file.parentFile)
        assertEquals(file, manager.findLatestBackup())
        assertEquals(file.length(), manager.getBackupInfo(file)!!.sizeBytes)
        assertFalse(old[0].exists())
        assertEquals(3, dir.listFiles()!!.size)

        media.delete()
        ctx.getSharedPreferences("calli_contacts", Context.MODE_PRIVATE).edit().clear().commit()
        assertFalse(manager.restoreBackup(file, "špatné heslo").success)
        val staleWal = File(db.path + "-wal").apply { writeBytes(byteArrayOf(9)) }
        assertTrue(manager.restoreBackup(file, "správné heslo").success)
        assertArrayEquals(byteArrayOf(1, 2, 3), media.readBytes())
        assertArrayEquals(byteArrayOf(7), db.readBytes())
        assertFalse(staleWal.exists())
        assertTrue(File(ctx.filesDir.parent, "shared_prefs/calli_contacts.xml").readText().contains("\"k\""))
    }

    @Test
    fun themeModeIsKeptAndAnUnknownNameReadsAsDark() {
        ThemePreference(app()).setMode(ThemeMode.LIGHT)
        assertEquals(ThemeMode.LIGHT, ThemePreference(app()).getMode())
        app().getSharedPreferences("calli_ui", Context.MODE_PRIVATE).edit().putString("theme_mode", "NEON").commit()
        assertEquals(ThemeMode.DARK, ThemePreference(app()).getMode())
    }

    @Test
    fun lanDiscoveryAdvertisesFindsAndLosesPeers() {
        val found = mutableListOf<LanDiscovery.DiscoveredPeer>()
        val lost = mutableListOf<String>()
        val lan = LanDiscovery(app(), { found += it }, { lost += it })
        val nsd = shadowOf(app().getSystemService(NsdManager::class.java)!!)
        lan.advertise("Alena", 6000, "0123456789abcdef0123")
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(NsdServiceInfo().apply { serviceName = "Alena"; serviceType = LanDiscovery.SERVICE_TYPE }))!!
        assertEquals("0123456789abcdef", String(registered.attributes["pkh"]!!))

        lan.startDiscovery()
        val service = NsdServiceInfo().apply { serviceName = "Bob"; serviceType = LanDiscovery.SERVICE_TYPE }
        nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE)!!.single().onServiceFound(service)
        nsd.getResolveListeners(service)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Bob"; port = 6001; host = InetAddress.getByName("192.0.2.7"); setAttribute("pkh", "feed")
        })
        assertEquals(LanDiscovery.DiscoveredPeer("Bob", "192.0.2.7", 6001, "feed"), found.single())
        assertEquals(found, lan.currentPeers())
        nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE)!!.single().onServiceLost(service)
        assertEquals(listOf("Bob"), lost)
        assertTrue(lan.currentPeers().isEmpty())
        lan.stop()
        assertTrue(nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE).isNullOrEmpty())
    }

    @Test
    fun ipv6AddressesAreFormattedParsedAndDetected() {
        assertEquals("[2001:db8::1]:7879", IPv6Support.formatAddress("2001:db8::1", 7879))
        assertEquals("2001:db8::1" to 7879, IPv6Support.parseAddress("[2001:db8::1]:7879"))
        assertNull(IPv6Support.parseAddress("2001:db8::1:7879"))
        assertTrue(IPv6Support.canConnectDirect("[a::1]:1", "[b::2]:2"))
        assertFalse(IPv6Support.canConnectDirect("[a::1]:1", null))
        IPv6Support.getGlobalIPv6()?.let { assertFalse(it.contains('%') || it.startsWith("fe80")) }
    }

    @Test
    fun opusCodecPassesFramesThroughWhenTheDeviceHasOpus() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1)
        for (encoder in listOf(true, false)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("opus.$encoder").setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder).build())
                .build())
            val copy = ShadowMediaCodec.CodecConfig(1280, 1280) { input: ByteBuffer, output: ByteBuffer -> output.put(input) }
            if (encoder) ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy) else ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy)
        }
        val codec = OpusCodec.createIfAvailable()!!
        // The first output of each codec is its format change, which a call reports as no output.
        val frames = (1..3).map { n -> ByteArray(640) { (it * n).toByte() } }
        val encoded = frames.mapNotNull { codec.encode(it) }
        val decoded = (encoded + encoded).mapNotNull { codec.decode(it) }
        assertEquals(2, encoded.size)
        assertTrue(decoded.isNotEmpty() && decoded.all { d -> frames.any { it.contentEquals(d) } })
        codec.release()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        assertNull(OpusCodec.createIfAvailable())
    }

    @Test
    fun voiceNoteRecorderPlayerAndBody() {
        RecordingMediaRecorder.audio = byteArrayOf(5, 6, 7)
        val recorder = VoiceNoteRecorder(app())
        assertNull(recorder.stop())
        recorder.start()
        val result = recorder.stop()!!
        assertEquals(result.durationMs to listOf<Byte>(5, 6, 7), decodeVoiceNoteBody(result.packetBody)!!.let { it.first to it.second.toList() })
        assertNull(decodeVoiceNoteBody(ByteArray(6)))
        assertNull(decodeVoiceNoteBody(ByteArray(4) + "ogg".toByteArray() + byteArrayOf(1)))

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        var done = false
        val player = VoiceNotePlayer(app())
        player.play(byteArrayOf(1, 2)) { done = true }
        assertTrue(player.isPlaying)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(done)
        assertFalse(player.isPlaying)
        assertFalse(WebRtcCallController.isAvailable())
    }

    @Test
    fun pickedContactsAndPhoneLookupReadTheContactsProvider() {
        val provider = Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        val picked = provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Jana")
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, " +420 777 123 456 ")
        })
        val noNumber = provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Bez čísla")
        })
        assertEquals(ContactInfo("Jana", "+420 777 123 456"), resolvePickedContact(app(), picked))
        assertNull(resolvePickedContact(app(), noNumber))
        assertEquals("Jana", PhoneLookup.findNameByNumber(app(), "+420777123456"))
        assertNull(PhoneLookup.findNameByNumber(app(), "+420 000"))
    }

    @Test
    fun timestampComparatorOrdersOldestFirst() {
        fun msg(ts: Long) = ChatMessage(ts, "m", outbound = true, cipherName = null, timestamp = ts, counter = 0)
        assertEquals(listOf(1L, 2L, 3L), listOf(msg(3), msg(1), msg(2)).sortedWith(TimestampComparator()).map { it.timestamp })
    }
}
