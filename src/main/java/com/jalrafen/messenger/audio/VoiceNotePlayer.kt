/*
 * Plays one voice note at a time: play releases any earlier playback, writes the bytes to a temp
 * .m4a file in the cache directory and starts a MediaPlayer on it. release frees the player and
 * deletes the file, and it runs on completion, on a failed prepare or when called.
 */
package com.jalrafen.messenger.audio

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlin.io.writeBytes

class VoiceNotePlayer(private val context: Context) {

    private var player: MediaPlayer? = null
    private var tempFile: File? = null

    fun play(audioBytes: ByteArray, onComplete: () -> Unit = {}) {
        release()
        val f = File.createTempFile("vn_", ".m4a", context.cacheDir).also { it.writeBytes(audioBytes) }
        tempFile = f
        // Stored at once, so a player that fails to prepare is released with the temp file.
        val mp = MediaPlayer().also { player = it }.apply {
            setDataSource(f.absolutePath)
            // After cleanup the error is rethrown to the caller of play.
            runCatching { prepare() }.onFailure { this@VoiceNotePlayer.release(); throw it }
            setOnCompletionListener { this@VoiceNotePlayer.release(); onComplete() }
            start()
        }
        player = mp
    }

    val isPlaying: Boolean get() = player?.isPlaying == true

    fun release() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { tempFile?.delete() }
        tempFile = null
    }
}
