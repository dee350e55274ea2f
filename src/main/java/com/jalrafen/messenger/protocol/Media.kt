package com.jalrafen.messenger.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/** Chunk payload size: with its header and encryption it stays within one UDP datagram. */
const val MEDIA_CHUNK_SIZE = 1024

/** One piece of a media file as prepareMedia cuts it. */
class MediaChunk(val index: Int, val bytes: ByteArray)

/** A MEDIA_CHUNK body as received. */
class ReceivedMediaChunk(val mediaId: Long, val index: Int, val data: ByteArray)

private val random = SecureRandom()

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun prepareMedia(bytes: ByteArray, mime: String, name: String?): Pair<MediaManifest, List<MediaChunk>> {
    val chunks = (bytes.indices step MEDIA_CHUNK_SIZE).mapIndexed { index, start ->
        MediaChunk(index, bytes.copyOfRange(start, minOf(start + MEDIA_CHUNK_SIZE, bytes.size)))
    }
    val manifest = MediaManifest(
        id = random.nextLong() and Long.MAX_VALUE,
        mime = mime,
        totalBytes = bytes.size,
        chunkCount = chunks.size,
        sha256Hex = sha256Hex(bytes),
        name = name,
    )
    return manifest to chunks
}

// JSON: { "id": <i64>, "mime": "..", "totalBytes": <int>, "chunkCount": <int>, "sha256": "..", "name"?: ".." }
fun encodeMediaManifest(m: MediaManifest): ByteArray {
    val json = JSONObject()
    json.put("id", m.id)
    json.put("mime", m.mime)
    json.put("totalBytes", m.totalBytes)
    json.put("chunkCount", m.chunkCount)
    json.put("sha256", m.sha256Hex)
    m.name?.let { json.put("name", it) }
    return json.toString().toByteArray(Charsets.UTF_8)
}

fun decodeMediaManifest(body: ByteArray): MediaManifest? = runCatching {
    val j = JSONObject(String(body, Charsets.UTF_8))
    MediaManifest(
        id = j.getLong("id"),
        mime = j.getString("mime"),
        totalBytes = j.getInt("totalBytes"),
        chunkCount = j.getInt("chunkCount"),
        sha256Hex = j.getString("sha256"),
        name = if (j.has("name")) j.getString("name") else null,
    )
}.getOrNull()

// Binary: mediaId (i64 BE) || index (i32 BE) || data
fun encodeMediaChunk(mediaId: Long, index: Int, bytes: ByteArray): ByteArray =
    ByteBuffer.allocate(12 + bytes.size).putLong(mediaId).putInt(index).put(bytes).array()

fun decodeMediaChunk(body: ByteArray): ReceivedMediaChunk? {
    if (body.size < 12) return null
    val buf = ByteBuffer.wrap(body)
    return ReceivedMediaChunk(buf.long, buf.int, body.copyOfRange(12, body.size))
}

/** Collects the chunks of one manifest, in any order. */
class MediaAssembler(val manifest: MediaManifest) {
    private val chunks = arrayOfNulls<ByteArray>(manifest.chunkCount)

    fun addChunk(index: Int, data: ByteArray) {
        if (index in chunks.indices) chunks[index] = data
    }

    val isComplete: Boolean get() = chunks.all { it != null }

    /** The whole file, or null while incomplete or when its SHA-256 differs from the manifest. */
    fun finalize(): ByteArray? {
        if (!isComplete) return null
        val out = ByteArrayOutputStream(manifest.totalBytes)
        chunks.forEach { out.write(it!!) }
        val bytes = out.toByteArray()
        return bytes.takeIf { it.size == manifest.totalBytes && sha256Hex(it) == manifest.sha256Hex }
    }
}
