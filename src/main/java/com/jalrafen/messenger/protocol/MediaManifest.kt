package com.jalrafen.messenger.protocol

/**
 * Header for a chunked media transfer, sent as a MEDIA_MANIFEST packet.
 */
data class MediaManifest(
    val id: Long,
    val mime: String,
    val totalBytes: Int,
    val chunkCount: Int,
    val sha256Hex: String,
    val name: String? = null,
)
