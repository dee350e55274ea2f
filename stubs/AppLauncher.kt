/*
 * The start: runs MainActivity under Robolectric, the host here, with the stand-ins of this
 * folder, prints the identity's public key and keeps the main looper running for the number of
 * seconds given as -Dseconds (README). Surefire leaves it out of the test run.
 */
package stubs

import android.os.Looper
import com.jalrafen.messenger.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val seconds = System.getProperty("seconds", "30").toLong()
        LocalServices.startRelay()
        LocalServices.startMqttBroker()
        LocalServices.startStunServer()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Public key: ${controller.get().viewModel.state.value.myPublicKeyHex}")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        controller.pause().stop().destroy()
    }
}
