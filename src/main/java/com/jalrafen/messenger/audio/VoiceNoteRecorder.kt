/*
 * Records microphone audio as AAC in an MPEG-4 file under the cache directory and turns it into a
 * voice-note body. start opens the file and recorder and notes the time; stop reads the file,
 * deletes it and prefixes a 7-byte header, while cancel discards everything. decodeVoiceNoteBody
 * splits such a body back into duration and audio.
 */
package com.jalrafen.messenger.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.readBytes

class VoiceNoteRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    fun start() {
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        file = out
        // MediaRecorder(Context) exists from API 31 (S); older devices use the no-argument
        // constructor.
        recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(32000)
            setAudioSamplingRate(16000)
            setOutputFile(out.absolutePath)
            // A recorder that fails to prepare or start is released before the error goes on.
            runCatching { prepare(); start() }.onFailure { release(); throw it }
        }
        startedAt = System.currentTimeMillis()
    }

    fun stop(): Result? {
        val r = recorder ?: return null
        val f = file ?: return null
        recorder = null
        // Duration runs from the end of start to this call, so 2.5 s of recording gives 2500.
        val durationMs = (System.currentTimeMillis() - startedAt).toInt()
        runCatching { r.stop() }.onFailure { Log.w("VoiceNote", "stop: ${it.message}") }
        runCatching { r.release() }
        val audio = runCatching { f.readBytes() }.getOrDefault(ByteArray(0))
        runCatching { f.delete() }
        // A failed read or an empty file gives no Result.
        if (audio.isEmpty()) return null
        // Header: 4-byte big-endian duration followed by the 3-byte codec tag
        val header = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN)
        // For 2500 ms the body begins 00 00 09 C4 61 61 63, followed by the file bytes.
        header.putInt(durationMs)
        header.put("aac".toByteArray(Charsets.US_ASCII))
        return Result(packetBody = header.array() + audio, durationMs = durationMs)
    }

    fun cancel() {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        runCatching { file?.delete() }
        file = null
    }

    data class Result(val packetBody: ByteArray, val durationMs: Int)
}

fun decodeVoiceNoteBody(body: ByteArray): Pair<Int, ByteArray>? {
    // Bodies shorter than the 7-byte header, or tagged with anything but aac, return null;
    // otherwise the duration comes back with all remaining bytes.
    if (body.size < 7) return null
    val buf = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
    val durationMs = buf.int
    val codec = ByteArray(3); buf.get(codec)
    if (String(codec, Charsets.US_ASCII) != "aac") return null
    val audio = ByteArray(buf.remaining()); buf.get(audio)
    return durationMs to audio
}
