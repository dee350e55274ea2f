/*
 * Wraps one started Android MediaCodec Opus encoder and one decoder, both at 16 kHz mono, behind
 * blocking frame-at-a-time calls. Instances come only from createIfAvailable, which checks the API
 * level and the codec list, then configures and starts both codecs or returns null. encode and
 * decode each push one buffer in and try to pull one out, returning null on timeout or error.
 * release stops and frees both codecs.
 */
package com.jalrafen.messenger.audio

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.nio.Buffer

/**
 * Opus codec wrapper using Android's MediaCodec API (API 29+).
 *
 * Runs at 16 kHz mono and 24 kbit/s.
 */
class OpusCodec private constructor(
    private val encoder: MediaCodec,
    private val decoder: MediaCodec,
) {
    companion object {
        private const val TAG = "OpusCodec"
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITRATE = 24_000  // 24 kbit/s

        /** Returns null if Opus is not available on this device */
        fun createIfAvailable(): OpusCodec? {
            // The Opus MIME type in MediaCodec needs API 29 (Q), so older devices get null before
            // any codec is touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Log.i(TAG, "Opus not available on API ${Build.VERSION.SDK_INT} (needs 29+)")
                return null
            }
            // Any failure while probing, creating, configuring or starting a codec is logged and
            // turned into null, so callers only ever see a working pair or nothing.
            // Codecs made so far, released if a later step fails.
            val made = mutableListOf<MediaCodec>()
            return try {
                val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                // Regular buffer-to-buffer codecs must include both an Opus encoder and an Opus
                // decoder, or null is returned without creating anything.
                val hasEncoder = codecList.codecInfos.any { ci ->
                    ci.isEncoder && ci.supportedTypes.any { it.equals(MIME, ignoreCase = true) }
                }
                val hasDecoder = codecList.codecInfos.any { ci ->
                    !ci.isEncoder && ci.supportedTypes.any { it.equals(MIME, ignoreCase = true) }
                }
                if (!hasEncoder || !hasDecoder) {
                    Log.i(TAG, "Opus codec not available on this device (encoder=$hasEncoder decoder=$hasDecoder)")
                    return null
                }

                val encFormat = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                    // 1280 bytes of 16-bit mono PCM is 640 samples, or 40 ms at 16 kHz.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280)
                }
                // Each codec joins made as soon as it exists, so the catch block can release one
                // that fails during configure or start.
                val enc = MediaCodec.createEncoderByType(MIME).also { made += it }
                enc.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()

                val decFormat = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS)
                val dec = MediaCodec.createDecoderByType(MIME).also { made += it }
                dec.configure(decFormat, null, null, 0)
                dec.start()

                Log.i(TAG, "Opus codec initialized: ${BITRATE/1000} kbit/s, ${SAMPLE_RATE}Hz")
                OpusCodec(enc, dec)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to initialize Opus: ${e.message}")
                // Each release is wrapped on its own, so one failing release does not skip the
                // other.
                made.forEach { runCatching { it.release() } }
                null
            }
        }
    }

    /**
     * Always true, since an instance only exists after createIfAvailable has started both codecs.
     */
    val isAvailable: Boolean = true

    /**
     * Encode PCM 16-bit LE → Opus packet. Returns null if encoder not ready.
     */
    fun encode(pcmFrame: ByteArray): ByteArray? {
        return try {
            // Each dequeue waits up to 10 ms (10_000 µs), and a negative index, meaning no buffer
            // in time or a format or buffer change notice, yields null.
            val inputIdx = encoder.dequeueInputBuffer(10_000)
            if (inputIdx < 0) return null
            val inputBuf = encoder.getInputBuffer(inputIdx) ?: return null
            (inputBuf as Buffer).clear()
            inputBuf.put(pcmFrame)
            encoder.queueInputBuffer(inputIdx, 0, pcmFrame.size, 0, 0)

            val info = MediaCodec.BufferInfo()
            val outIdx = encoder.dequeueOutputBuffer(info, 10_000)
            if (outIdx < 0) return null
            val outBuf = encoder.getOutputBuffer(outIdx) ?: return null
            val opusFrame = ByteArray(info.size)
            outBuf.get(opusFrame)
            encoder.releaseOutputBuffer(outIdx, false)
            opusFrame
        } catch (e: Exception) {
            Log.w(TAG, "Encode error: ${e.message}")
            null
        }
    }

    /**
     * Decode Opus packet → PCM 16-bit LE.
     * Returns PCM bytes or null.
     */
    fun decode(opusFrame: ByteArray): ByteArray? {
        return try {
            // Mirrors encode with the decoder: one packet in, at most one PCM chunk out, null on
            // timeout, notice or exception.
            val inputIdx = decoder.dequeueInputBuffer(10_000)
            if (inputIdx < 0) return null
            val inputBuf = decoder.getInputBuffer(inputIdx) ?: return null
            (inputBuf as Buffer).clear()
            inputBuf.put(opusFrame)
            decoder.queueInputBuffer(inputIdx, 0, opusFrame.size, 0, 0)

            val info = MediaCodec.BufferInfo()
            val outIdx = decoder.dequeueOutputBuffer(info, 10_000)
            if (outIdx < 0) return null
            val outBuf = decoder.getOutputBuffer(outIdx) ?: return null
            val pcm = ByteArray(info.size)
            outBuf.get(pcm)
            decoder.releaseOutputBuffer(outIdx, false)
            pcm
        } catch (e: Exception) {
            Log.w(TAG, "Decode error: ${e.message}")
            null
        }
    }

    fun release() {
        // Each codec is stopped and released in its own try, so a failure on the encoder still
        // frees the decoder.
        try { encoder.stop(); encoder.release() } catch (_: Exception) {}
        try { decoder.stop(); decoder.release() } catch (_: Exception) {}
    }
}
