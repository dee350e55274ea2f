/*
 * Stand-in for the device microphone behind MediaRecorder: Robolectric's shadow records nothing
 * and writes no file, so on stop() this shadow writes the audio a test gives it ([audio]) to the
 * recorder's output file, as a device's recorder leaves its recording there.
 */
package stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { File(it).writeBytes(audio) }
    }

    companion object {
        @JvmStatic
        var audio: ByteArray = ByteArray(0)
    }
}
