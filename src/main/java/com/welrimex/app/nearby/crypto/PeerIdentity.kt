package com.welrimex.app.nearby.crypto

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.MessageDigest

/**
 * Verification and display helpers for the Ed25519 identity that signs the session's
 * channel-binding transcript. No Android dependencies.
 */
object PeerIdentity {
    const val ED25519_KEY_LEN = 32

    /** Verify [sig] over [channelBinding] by [idPub]. False on any malformed input — never throws. */
    fun verify(idPub: ByteArray, sig: ByteArray, channelBinding: ByteArray): Boolean {
        if (idPub.size != ED25519_KEY_LEN) return false
        // Tink's verify reports a bad signature by throwing. runCatching turns that, and any other
        // throw, into false.
        return runCatching { Ed25519Verify(idPub).verify(sig, channelBinding) }.isSuccess
    }

    /**
     * Short display code both users may compare out-of-band: SHA-256 over the two Ed25519
     * public keys in unsigned-lexicographic order (same convention as the channel-binding
     * transcript), first 10 bytes as grouped hex. "—" if either key has the wrong length.
     */
    fun safetyNumber(keyA: ByteArray, keyB: ByteArray): String {
        if (keyA.size != ED25519_KEY_LEN || keyB.size != ED25519_KEY_LEN) return "—"
        // Order the keys so both sides hash the same input.
        val (first, second) = if (compareUnsigned(keyA, keyB) <= 0) keyA to keyB else keyB to keyA
        val digest = MessageDigest.getInstance("SHA-256").digest(first + second)
        // 10 bytes give 20 hex digits, grouped as five blocks of four, e.g. "ABCD EF01 2345 6789
        // ABCD".
        return digest.copyOfRange(0, 10).joinToString("") { "%02X".format(it) }
            .chunked(4)
            .joinToString(" ")
    }

    /**
     * Display fingerprint of one Ed25519 identity key: SHA-256 over the raw key, first 10 bytes
     * as grouped hex — same convention as [safetyNumber]. "—" for a key of the wrong length, so
     * a display can degrade instead of throwing.
     */
    fun fingerprint(idPub: ByteArray): String {
        if (idPub.size != ED25519_KEY_LEN) return "—"
        val digest = MessageDigest.getInstance("SHA-256").digest(idPub)
        return digest.copyOfRange(0, 10).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
    }

    /**
     * This follows the same unsigned ordering as EncryptedSession's private copy, so the
     * transcript and the safety number use one convention.
     */
    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val limit = minOf(a.size, b.size)
        for (i in 0 until limit) {
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        return a.size - b.size
    }
}
