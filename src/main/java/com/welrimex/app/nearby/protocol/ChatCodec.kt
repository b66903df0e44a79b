/*
 * Turns a ChatEvent into compact UTF-8 JSON with short keys and back again. Encoding writes
 * optional fields only when they are set. Decoding returns null on any parse error, and
 * decodeOrLegacyText turns that failure into a plain TEXT event.
 */
package com.welrimex.app.nearby.protocol

import java.util.UUID
import org.json.JSONObject

object ChatCodec {

    fun encode(e: ChatEvent): ByteArray {
        val o = JSONObject()
        o.put("v", e.v)
        o.put("id", e.msgId)
        o.put("k", e.kind.name)
        o.put("ts", e.ts)
        if (e.text != null) o.put("t", e.text)
        if (e.replyToId != null) o.put("r", e.replyToId)
        if (e.emoji != null) o.put("e", e.emoji)
        if (e.targetId != null) o.put("g", e.targetId)
        // remove is written only when true, and decode reads a missing "rm" as false, so the flag
        // survives the round trip.
        if (e.remove) o.put("rm", true)
        if (e.name != null) o.put("n", e.name)
        if (e.idPub != null) o.put("ip", e.idPub)
        if (e.idSig != null) o.put("is", e.idSig)
        if (e.trailCode != null) o.put("tc", e.trailCode)
        if (e.trailLabel != null) o.put("tl", e.trailLabel)
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): ChatEvent? {
        return runCatching {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            // Missing "v" becomes 1, missing "ts" becomes the receiver's clock, and missing "id"
            // becomes the empty string from optString.
            val v = o.optInt("v", 1)
            val id = o.optString("id")
            // "k" is required: a missing key or unknown kind name throws, and runCatching turns
            // that into null.
            val kind = ChatEvent.Kind.valueOf(o.getString("k"))
            val ts = o.optLong("ts", System.currentTimeMillis())
            // Absent keys and JSON nulls both map back to null fields, matching encode's omitted
            // keys.
            fun s(k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else null
            ChatEvent(
                v = v,
                msgId = id,
                kind = kind,
                ts = ts,
                text = s("t"),
                replyToId = s("r"),
                emoji = s("e"),
                targetId = s("g"),
                remove = o.optBoolean("rm", false),
                name = s("n"),
                idPub = s("ip"),
                idSig = s("is"),
                trailCode = s("tc"),
                trailLabel = s("tl"),
            )
        }.getOrNull()
    }

    /** Decodes a JSON event, or wraps the whole payload as a plain TEXT event if that fails. */
    fun decodeOrLegacyText(bytes: ByteArray): ChatEvent {
        // Bytes such as "hi" that are not JSON become a TEXT event with text "hi", a fresh id and
        // the local time.
        return decode(bytes) ?: ChatEvent(
            kind = ChatEvent.Kind.TEXT,
            msgId = UUID.randomUUID().toString(),
            ts = System.currentTimeMillis(),
            text = String(bytes, Charsets.UTF_8),
        )
    }
}
