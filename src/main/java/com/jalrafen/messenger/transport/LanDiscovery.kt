/*
 * Advertises this device over DNS-SD using Android's NsdManager and finds peers that advertise the
 * same service type. advertise registers a service whose TXT attributes carry a shortened key
 * hash, the display name and a version. startDiscovery browses for that type, resolves each
 * service it finds, and stores the resulting peer in knownPeers by service name before calling
 * onPeerFound. Lost services are removed from the map and reported through onPeerLost. stop tears
 * down both listeners and clears the map, so currentPeers only reports peers resolved and not yet
 * lost since then.
 */
package com.jalrafen.messenger.transport

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class LanDiscovery(
    context: Context,
    private val onPeerFound: (DiscoveredPeer) -> Unit,
    private val onPeerLost: (serviceName: String) -> Unit = {},
) {
    companion object {
        const val SERVICE_TYPE = "_calli._udp."
        const val TXT_PUBKEY_HASH = "pkh"
        const val TXT_NAME = "name"
        const val TXT_VERSION = "ver"
    }

    data class DiscoveredPeer(
        val displayName: String,
        val host: String,
        val port: Int,
        val pubkeyHashHex: String,
    )

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    // Keyed by NSD service name; a concurrent map lets currentPeers read it while discovery
    // callbacks write to it.
    private val knownPeers = ConcurrentHashMap<String, DiscoveredPeer>()

    fun advertise(serviceName: String, port: Int, pubkeyHashHex: String) {
        val info = NsdServiceInfo().apply {
            // The service name is capped at 63 characters, the DNS label limit, while the TXT name
            // attribute keeps the full text, so a 70-character name is advertised truncated but
            // resolved peers still show all 70.
            this.serviceName = serviceName.take(63)
            serviceType = SERVICE_TYPE
            this.port = port
            // Only the first 16 hex characters of the hash are published, so pubkeyHashHex on
            // discovered peers is never longer than that.
            setAttribute(TXT_PUBKEY_HASH, pubkeyHashHex.take(16))
            setAttribute(TXT_NAME, serviceName)
            setAttribute(TXT_VERSION, "0.2")
        }

        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(svc: NsdServiceInfo) {
                Log.i("LanDiscovery", "Registered as '${svc.serviceName}' on port ${svc.port}")
            }

            override fun onRegistrationFailed(svc: NsdServiceInfo, errorCode: Int) {
                Log.w("LanDiscovery", "Registration failed: $errorCode")
            }

            override fun onServiceUnregistered(svc: NsdServiceInfo) {
                Log.i("LanDiscovery", "Unregistered '${svc.serviceName}'")
            }

            override fun onUnregistrationFailed(svc: NsdServiceInfo, errorCode: Int) {
                Log.w("LanDiscovery", "Unregistration failed: $errorCode")
            }
        }

        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener)
    }

    fun startDiscovery() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                Log.i("LanDiscovery", "Discovery started")
            }

            override fun onServiceFound(svc: NsdServiceInfo) {
                Log.i("LanDiscovery", "Service found: ${svc.serviceName}")
                // Browsing reports only the service name; resolving supplies the host, port and
                // TXT attributes needed to build a peer.
                nsd.resolveService(svc, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(svc: NsdServiceInfo, errorCode: Int) {
                        Log.w("LanDiscovery", "Resolve failed: $errorCode")
                    }

                    override fun onServiceResolved(svc: NsdServiceInfo) {
                        // A service that resolves without a host is dropped with no callback.
                        val host = svc.host?.hostAddress ?: return

                        // A missing hash attribute becomes an empty string, and a missing name
                        // falls back to the service name.
                        val pubkeyHash = svc.attributes[TXT_PUBKEY_HASH]
                            ?.toString(Charsets.UTF_8) ?: ""
                        val name = svc.attributes[TXT_NAME]
                            ?.toString(Charsets.UTF_8) ?: svc.serviceName
                        val port = svc.port

                        val peer = DiscoveredPeer(
                            displayName = name,
                            host = host,
                            port = port,
                            pubkeyHashHex = pubkeyHash,
                        )
                        // A repeat resolve of the same service name replaces the entry, and
                        // onPeerFound fires again for it.
                        knownPeers[svc.serviceName] = peer
                        onPeerFound(peer)
                    }
                })
            }

            override fun onServiceLost(svc: NsdServiceInfo) {
                Log.i("LanDiscovery", "Service lost: ${svc.serviceName}")
                // onPeerLost fires even for services that were never resolved.
                knownPeers.remove(svc.serviceName)
                onPeerLost(svc.serviceName)
            }

            override fun onDiscoveryStopped(svcType: String) {}

            override fun onStartDiscoveryFailed(svcType: String, errorCode: Int) {
                Log.w("LanDiscovery", "Discovery start failed: $errorCode")
            }

            override fun onStopDiscoveryFailed(svcType: String, errorCode: Int) {}
        }

        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun stop() {
        // Each teardown runs in its own runCatching, so a failure to unregister still lets
        // discovery stop and the state reset.
        runCatching { registrationListener?.let { nsd.unregisterService(it) } }
        runCatching { discoveryListener?.let { nsd.stopServiceDiscovery(it) } }
        registrationListener = null
        discoveryListener = null
        knownPeers.clear()
    }

    // Returns a copy, so later changes to the map do not affect it.
    fun currentPeers(): List<DiscoveredPeer> = knownPeers.values.toList()
}
