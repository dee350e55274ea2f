/*
 * Stand-in for the WebSocket relay that the app's RelayConfig names: each connection joins the
 * room named by its ?room= query, and every binary frame goes to the other connections in that
 * room. Nothing else: no text frames, no storage, no authentication.
 */
package stubs

import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val rooms = ConcurrentHashMap<WebSocket, String>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    /** Starts the server and waits until it listens. */
    fun startAndWait(): RelayServer {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "relay did not start" }
        return this
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val query = URI(handshake.resourceDescriptor).rawQuery.orEmpty()
        rooms[conn] = query.split('&').firstOrNull { it.startsWith("room=") }?.removePrefix("room=").orEmpty()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        rooms.remove(conn)
    }

    override fun onMessage(conn: WebSocket, message: String) {}

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val room = rooms[conn] ?: return
        for ((other, otherRoom) in rooms) {
            if (other !== conn && otherRoom == room && other.isOpen) other.send(message.duplicate())
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}
}
