package com.jalrafen.messenger.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import kotlin.concurrent.thread

/**
 * Call audio: records 16 kHz mono 16-bit PCM from the microphone in 20 ms frames, hands each to
 * [onPcm], and plays the frames given to [receiveFrame].
 */
class AudioStreamer(
    private val onPcm: (ByteArray) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    @Volatile var isActive: Boolean = false
        private set
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var reader: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        if (isActive) return
        try {
            val inSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING), FRAME_BYTES * 4)
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, ENCODING, inSize)
            val outSize = maxOf(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, ENCODING), FRAME_BYTES * 4)
            val out = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(ENCODING).build())
                .setBufferSizeInBytes(outSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            record = rec
            track = out
            rec.startRecording()
            out.play()
            isActive = true
            reader = thread(name = "calli-audio-in", isDaemon = true) {
                val frame = ByteArray(FRAME_BYTES)
                while (isActive) {
                    val n = rec.read(frame, 0, frame.size)
                    if (n < 0) { onError(IllegalStateException("AudioRecord.read failed: $n")); break }
                    if (n > 0 && isActive) onPcm(frame.copyOf(n))
                }
            }
        } catch (t: Throwable) {
            stop()
            onError(t)
        }
    }

    fun receiveFrame(pcm: ByteArray) {
        if (isActive) track?.write(pcm, 0, pcm.size)
    }

    fun stop() {
        isActive = false
        reader?.join(500)
        reader = null
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /** 20 ms of 16-bit mono PCM at 16 kHz. */
        private const val FRAME_BYTES = 640
    }
}
