/*
 * Starts the stand-ins for the public servers that the app's code names, on this machine: the
 * relay (RelayServer), Debian's mosquitto as the MQTT broker and Debian's coturn as the STUN
 * server. The hosts file beside this one points the code's host names here.
 */
package stubs

import com.jalrafen.messenger.transport.StunClient
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object LocalServices {
    const val RELAY_PORT = 8787
    const val MQTT_PORT = 1883
    const val STUN_PORT = 19302

    private var relay: RelayServer? = null
    private var mosquitto: Process? = null
    private var stun: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { mosquitto?.destroy(); stun?.destroy() })
    }

    @Synchronized
    fun startRelay(): RelayServer = relay ?: RelayServer(RELAY_PORT).startAndWait().also { relay = it }

    @Synchronized
    fun stopRelay() {
        relay?.stop(1000)
        relay = null
    }

    @Synchronized
    fun startMqttBroker() {
        if (mosquitto?.isAlive == true || tcpOpen(MQTT_PORT)) return
        val conf = File.createTempFile("mosquitto", ".conf").apply {
            writeText("listener $MQTT_PORT localhost\nallow_anonymous true\n")
            deleteOnExit()
        }
        mosquitto = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitUntil("mosquitto") { tcpOpen(MQTT_PORT) }
    }

    @Synchronized
    fun startStunServer() {
        if (stun?.isAlive == true) return
        stun = ProcessBuilder("/usr/bin/turnserver", "--stun-only", "-L", "127.0.0.1", "-p", "$STUN_PORT",
            "--no-cli", "--no-tls", "--no-dtls", "--log-file", "stdout")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitUntil("coturn") { runCatching { StunClient.discover(0, listOf("localhost" to STUN_PORT), 200) }.isSuccess }
    }

    @Synchronized
    fun stopStunServer() {
        stun?.destroy()
        stun?.waitFor()
        stun = null
    }

    private fun tcpOpen(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("localhost", port), 200) }
    }.isSuccess

    private fun waitUntil(what: String, ready: () -> Boolean) {
        repeat(100) { if (ready()) return; Thread.sleep(100) }
        error("$what did not start")
    }
}
