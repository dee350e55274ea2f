package com.jalrafen.messenger.audio

import android.util.Log

/**
 * WebRTC audio call layer for Calli.
 */
class WebRtcCallController {

    companion object {
        private const val TAG = "WebRTC"

        // STUN servers for NAT traversal
        val ICE_SERVERS = listOf(
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun.cloudflare.com:3478"
        )

        /** Check if WebRTC is available (SDK integrated) */
        fun isAvailable(): Boolean {
            // Probes by class name so the app runs without the WebRTC library present.
            return try {
                Class.forName("org.webrtc.PeerConnectionFactory")
                true
            } catch (e: ClassNotFoundException) {
                Log.i(TAG, "WebRTC not available — using raw audio streaming")
                false
            }
        }
    }
}
