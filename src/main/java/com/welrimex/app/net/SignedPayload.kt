package com.welrimex.app.net

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify

/**
 * Verify Ed25519-signed envelopes.
 *
 * Envelope: {"ts":<unix>,"data":{...},"sig":"<base64 Ed25519 over ts+"."+data>"}.
 * We do NOT re-serialize; the signature covers the EXACT source text of the `ts` value and the
 * `data` value (object/array) as they appear inside the envelope JSON, so formatting can't vary.
 * Verification failure resolves to "drop" (returns null), never throws. The pinned public key
 * is the only key.
 */
object SignedPayload {

    /** The pinned Ed25519 public key (DER SPKI, base64). */
    private const val PUBLIC_KEY_SPKI_B64 =
        "MCowBQYDK2VwAyEAc2MLbfdNwNxT20XGSUNJ2ejVGoDPwQCNmogQW8+b2ks="

    private val verifier: Ed25519Verify by lazy {
        val spki = Base64.decode(PUBLIC_KEY_SPKI_B64, Base64.DEFAULT)
        // Ed25519 SPKI = 12-byte DER header + 32-byte raw public key (last 32 bytes).
        Ed25519Verify(spki.copyOfRange(spki.size - 32, spki.size))
    }

    /**
     * Verify [rawBody] and return the exact raw `data` source substring to parse,
     * or null to drop (malformed or bad signature).
     */
    fun verifyAndExtract(rawBody: String): String? {
        // Tink's verify throws on a bad signature instead of returning false, so this catch turns
        // that, and any Base64 or index error, into a null drop.
        return try {
            val dataSrc = extractTopLevelValue(rawBody, "data") ?: return null
            val tsSrc = extractTopLevelScalar(rawBody, "ts") ?: return null // exact signed substring
            val sigB64 = extractTopLevelString(rawBody, "sig") ?: return null
            val sig = Base64.decode(sigB64, Base64.DEFAULT)
            // The signed message is the raw ts text, a dot, then the raw data text: ts `12` and
            // data `{"a":1}` give `12.{"a":1}`.
            val message = "$tsSrc.$dataSrc".toByteArray(Charsets.UTF_8)
            verifier.verify(sig, message)
            // Reached only when verify returned without throwing.
            dataSrc
        } catch (e: Exception) {
            null // any failure => drop
        }
    }

    // ---- minimal JSON value extractors (string-aware, brace/bracket matched) ----

    /** Return the substring of the key's object/array value, exact bytes. */
    private fun extractTopLevelValue(body: String, key: String): String? {
        val start = valueStart(body, key) ?: return null
        val open = body[start]
        val close = when (open) { '{' -> '}'; '[' -> ']'; else -> return null }
        // Only the opening bracket type is counted, so brackets of the other kind nested inside
        // cannot close the value early.
        var depth = 0
        var inString = false
        var escaped = false
        var i = start
        while (i < body.length) {
            val c = body[i]
            // Brackets inside string literals are ignored, and an escaped character is skipped so
            // that \" does not end the string.
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
            } else {
                when {
                    c == '"' -> inString = true
                    c == open -> depth++
                    c == close -> { depth--; if (depth == 0) return body.substring(start, i + 1) }
                }
            }
            i++
        }
        return null
    }

    /** The raw scalar substring of a primitive value (number/bool/null), un-normalized. */
    private fun extractTopLevelScalar(body: String, key: String): String? {
        val start = valueStart(body, key) ?: return null
        var end = start
        // A scalar ends at the first comma or closing brace, and surrounding whitespace is
        // trimmed: `"ts": 12 ,` yields `12`.
        while (end < body.length && body[end] != ',' && body[end] != '}') end++
        return body.substring(start, end).trim().takeIf { it.isNotEmpty() }
    }

    private fun extractTopLevelString(body: String, key: String): String? {
        val start = valueStart(body, key) ?: return null
        if (body[start] != '"') return null
        val sb = StringBuilder()
        var escaped = false
        var i = start + 1
        while (i < body.length) {
            val c = body[i]
            if (escaped) { sb.append(c); escaped = false }
            else if (c == '\\') escaped = true
            else if (c == '"') return sb.toString()
            else sb.append(c)
            i++
        }
        return null
    }

    /** First index of the value that follows `"key" :`, or null if there is none. */
    private fun valueStart(body: String, key: String): Int? {
        val needle = "\"$key\""
        var pos = 0
        while (true) {
            // The first match that is followed by a colon wins, wherever it sits in the body.
            val at = body.indexOf(needle, pos).takeIf { it >= 0 } ?: return null
            var i = at + needle.length
            while (i < body.length && body[i].isWhitespace()) i++
            if (i < body.length && body[i] == ':') {
                i++
                while (i < body.length && body[i].isWhitespace()) i++
                return if (i < body.length) i else null
            }
            pos = at + needle.length // "key" wasn't followed by a colon (e.g. inside a string); keep scanning
        }
    }

}
