package com.jalrafen.messenger.protocol

import org.json.JSONObject

/** Wire-payload prefix: kind:1 || body:... */
fun packPayload(kind: PacketKind, body: ByteArray): ByteArray {
    val out = ByteArray(1 + body.size)
    out[0] = kind.id
    System.arraycopy(body, 0, out, 1, body.size)
    return out
}

fun unpackPayload(plaintext: ByteArray): UnpackedPayload {
    require(plaintext.isNotEmpty()) { "empty payload" }
    // An unknown leading byte throws here, unlike decodeControlPayload, which returns null on any
    // failure.
    val kind = PacketKind.from(plaintext[0]) ?: error(
        "unknown packet kind 0x${"%02x".format(plaintext[0])}",
    )
    return UnpackedPayload(kind, plaintext.copyOfRange(1, plaintext.size))
}

// --- TEXT packet body ---
// JSON: { "id": <i64>, "text": "<utf8>", "replyToId"?: <i64>, "replyToText"?: "<utf8>",
//         "ttlSec"?: <int>, "viewOnce"?: <bool> }
// Optional fields may be omitted; unknown fields are ignored.

fun encodeTextPayload(p: TextPayload): ByteArray {
    val json = JSONObject()
    json.put("id", p.id)
    json.put("text", p.text)
    p.replyToId?.let { json.put("replyToId", it) }
    p.replyToText?.let { json.put("replyToText", it) }
    // Zero or negative ttlSec is omitted; decoding then defaults it back to 0.
    if (p.ttlSec > 0) json.put("ttlSec", p.ttlSec)
    if (p.viewOnce) json.put("viewOnce", true)
    return json.toString().toByteArray(Charsets.UTF_8)
}

fun decodeTextPayload(body: ByteArray): TextPayload {
    val s = String(body, Charsets.UTF_8)
    // A body that isn't a JSON object is taken as raw text.
    if (!s.startsWith("{")) {
        // The id falls back to local clock millis, so two raw-text bodies can collide or differ
        // from the sender's id.
        return TextPayload(id = System.currentTimeMillis(), text = s, replyToId = null, replyToText = null)
    }
    val j = JSONObject(s)
    val id = j.getLong("id")
    val text = j.getString("text")
    val replyToId = if (j.has("replyToId")) j.getLong("replyToId") else null
    // optString yields an empty string when absent, so an empty or blank replyToText decodes as
    // null.
    val replyToText = j.optString("replyToText").takeIf { it.isNotBlank() }
    val ttlSec = j.optInt("ttlSec", 0)
    val viewOnce = j.optBoolean("viewOnce", false)
    return TextPayload(id, text, replyToId, replyToText, ttlSec, viewOnce)
}

// --- CONTROL packet body ---
// JSON: { "type": "<wire>", "targetId"?: <i64>, "text"?: "<utf8>" }

fun encodeControlPayload(p: ControlPayload): ByteArray {
    val json = JSONObject()
    json.put("type", p.type.wire)
    p.targetId?.let { json.put("targetId", it) }
    p.text?.let { json.put("text", it) }
    return json.toString().toByteArray(Charsets.UTF_8)
}

/**
 * Malformed JSON, a missing "type" or a wrongly typed field all yield null instead of throwing.
 */
fun decodeControlPayload(body: ByteArray): ControlPayload? = runCatching {
    val s = String(body, Charsets.UTF_8)
    val j = JSONObject(s)
    // This return exits the whole function with null, skipping runCatching, for an unrecognised
    // type.
    val t = ControlType.from(j.getString("type")) ?: return null
    val targetId = if (j.has("targetId")) j.getLong("targetId") else null
    val text = if (j.has("text")) j.getString("text") else null
    ControlPayload(t, targetId, text)
}.getOrNull()
