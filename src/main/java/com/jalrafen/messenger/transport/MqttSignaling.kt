package com.jalrafen.messenger.transport

import android.util.Log
import com.jalrafen.messenger.pairing.PairingData
import java.security.MessageDigest
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * MQTT-based automatic peer discovery for Calli.
 *
 * Peers who enter the same pairing code automatically discover each other
 * through a shared MQTT topic on a public broker.
 *
 * The pairing code is hashed with SHA-256 to derive the MQTT topic, so
 * the actual code is never visible on the broker.
 *
 * Each peer publishes its own info (as JSON) and subscribes to the same topic.
 * When a peer sees another (different pub key), it triggers [onPeerDiscovered].
 */
class MqttSignaling(
    private val onPeerDiscovered: (PairingData) -> Unit,
    private val onError: (String) -> Unit = {}
) {
    @Volatile private var client: MqttClient? = null
    private var topic: String? = null
    /** Set by stop(), so a connection that the thread makes afterwards is closed at once. */
    @Volatile private var stopped = false

    fun startPairing(pairingCode: String, myData: PairingData) {
        // Salting the code with HASH_SALT before hashing means the same pairing code used by an
        // unrelated app hashes to a different topic.
        val topicHash = hashCode(pairingCode)
        topic = "$TOPIC_PREFIX$topicHash"
        // Millis modulo 100000 gives ids from "calli-0" to "calli-99999", and every broker in the
        // loop reuses the same id.
        val clientId = "calli-${System.currentTimeMillis() % 100000}"
        stopped = false

        Thread {
            for (broker in BROKERS) {
                try {
                    Log.i(TAG, "Trying $broker...")
                    val mqtt = MqttClient(broker, clientId, MemoryPersistence())
                    val opts = MqttConnectOptions().apply {
                        isCleanSession = true
                        connectionTimeout = 5
                        keepAliveInterval = 30
                    }
                    mqtt.setCallback(object : MqttCallback {
                        override fun connectionLost(cause: Throwable?) {
                            Log.w(TAG, "Connection lost: ${cause?.message}")
                        }
                        override fun messageArrived(t: String?, msg: MqttMessage?) {
                            val bytes = msg?.payload ?: return
                            // Oversized payloads on the shared topic are dropped before any UTF-8
                            // decoding or JSON parsing.
                            if (bytes.size > 4096) {
                                Log.w(TAG, "Dropping oversized MQTT message (${bytes.size} bytes)")
                                return
                            }
                            val payload = String(bytes, Charsets.UTF_8)
                            Log.i(TAG, "Received on $t: ${payload.take(80)}...")
                            val peer = PairingData.fromJson(payload) ?: return
                            // Drops our own published info, which arrives because we subscribe to
                            // the same topic we publish on.
                            if (peer.publicKeyHex == myData.publicKeyHex) return
                            Log.i(TAG, "Peer discovered: pub=${peer.publicKeyHex.take(8)}… addr=${peer.address}")
                            onPeerDiscovered(peer)
                        }
                        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                    })
                    mqtt.connect(opts)
                    mqtt.subscribe(topic, QOS)
                    // Retained, so a peer that subscribes later still receives this info. Because
                    // the subscription comes first, our own message also comes back and is dropped
                    // by the key check in messageArrived.
                    mqtt.publish(topic, MqttMessage(myData.toJson().toByteArray()).apply {
                        qos = QOS
                        isRetained = true
                    })
                    client = mqtt
                    // stop() may have run on another thread while connect was in progress, before
                    // client was set. Calling it again now that client is set disconnects this
                    // connection instead of leaving it open.
                    if (stopped) stop()
                    Log.i(TAG, "Connected to $broker, topic=$topic")
                    // The first broker that connects, subscribes and publishes is kept, and later
                    // brokers are never tried.
                    return@Thread
                } catch (t: Throwable) {
                    Log.w(TAG, "Failed $broker: ${t.message}")
                }
            }
            // Reached only when every broker threw.
            onError("Failed to connect to any MQTT broker")
        }.start()
    }

    fun stop() {
        stopped = true
        val c = client ?: return
        runCatching {
            // An empty retained message clears this peer's retained info on the broker, so later
            // joiners no longer discover it. Each step is wrapped separately so one failure does
            // not skip the rest.
            topic?.let { t ->
                runCatching { c.publish(t, MqttMessage(ByteArray(0)).apply { isRetained = true }) }
                runCatching { c.unsubscribe(t) }
            }
            runCatching { c.disconnect() }
            runCatching { c.close() }
        }
        client = null
        topic = null
    }

    val isConnected: Boolean get() = client?.isConnected == true

    private fun hashCode(code: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$HASH_SALT:$code".toByteArray())
        // Keeps the first 16 of the 32 digest bytes as 32 hex characters, so topics are
        // "calli/pair/" followed by 32 hex digits.
        return bytes.take(16).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "MqttSignaling"
        private const val HASH_SALT = "calli-pair-v1"
        private const val TOPIC_PREFIX = "calli/pair/"
        private const val QOS = 1

        // Public brokers, tried in order.
        // ssl:// = port 8883 (TLS), tcp:// = port 1883 (plain, fallback).
        private val BROKERS = listOf(
            "ssl://broker.hivemq.com:8883",
            "ssl://test.mosquitto.org:8883",
            "ssl://broker.emqx.io:8883",
            "tcp://broker.hivemq.com:1883"
        )
    }
}
