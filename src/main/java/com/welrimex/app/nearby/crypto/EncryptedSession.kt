package com.welrimex.app.nearby.crypto

import com.google.crypto.tink.subtle.X25519
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * One end of an end-to-end encrypted Nearby session: X25519 key agreement, HKDF-SHA256 direction
 * keys and AES-256-GCM records.
 *
 * Two record versions:
 *  - v1 (record version 1): random 12-byte nonce, fixed AAD [AAD_CONTEXT].
 *  - v2 (record version 2): 96-bit nonce = 4 zero bytes || 8-byte big-endian send counter; the
 *    AAD ([AAD_CONTEXT_V2]) additionally binds the same counter, and the receive side rejects
 *    replayed or too-old counters.
 */
class EncryptedSession {
    private val privateKey = X25519.generatePrivateKey()
    val localPublicKey: ByteArray = X25519.publicFromPrivate(privateKey)

    @Volatile private var sendKey: ByteArray? = null
    @Volatile private var receiveKey: ByteArray? = null
    @Volatile private var sasCode: String? = null
    // Raw peer key kept for the identity channel-binding transcript. Null until [establish].
    @Volatile private var peerKey: ByteArray? = null

    @Volatile private var recordVersion: Int = 1
    // Monotonic per-session send counter (v2 nonce/AAD source).
    private val sendSeq = java.util.concurrent.atomic.AtomicLong(0L)
    // Receive-side replay window for v2 records.
    private val replay = ReplayWindow()

    val isReady: Boolean
        get() = sendKey != null && receiveKey != null

    /** Negotiated record version: 1 = random nonce, 2 = counter nonce + counter-AAD. */
    val negotiatedRecordVersion: Int get() = recordVersion

    val safetyCode: String? get() = sasCode

    /**
     * Derives the direction keys from the peer's public key. Does nothing if the session is
     * already established. Both sides order the two public keys by their unsigned bytes, so they
     * agree on which derived key sends and which receives without exchanging anything further.
     *
     * @param negotiatedVersion >= 2 selects the v2 counter record, otherwise the legacy record.
     */
    @Synchronized
    fun establish(peerPublicKey: ByteArray, negotiatedVersion: Int = 1) {
        // A second call keeps the first keys, safety code and peer key, so a later peer key cannot
        // replace them mid-session.
        if (isReady) return
        require(peerPublicKey.size == 32) { "peer public key must be 32 bytes, was ${peerPublicKey.size}" }
        // Copied so that later changes to the caller's array cannot alter the channel-binding
        // transcript.
        peerKey = peerPublicKey.copyOf()
        recordVersion = if (negotiatedVersion >= 2) 2 else 1
        val shared = X25519.computeSharedSecret(privateKey, peerPublicKey)
        // Both ends compute the same ordering. The low side sends with the low->high key, and the
        // high side receives with that same key.
        val localIsLow = compareUnsigned(localPublicKey, peerPublicKey) < 0
        // The salt is the same 64 bytes on both ends: the lower key followed by the higher one.
        val salt = if (localIsLow) localPublicKey + peerPublicKey else peerPublicKey + localPublicKey

        val okForHigh = hkdfSha256(shared, salt, INFO_LOW_TO_HIGH, KEY_LEN)
        val okForLow = hkdfSha256(shared, salt, INFO_HIGH_TO_LOW, KEY_LEN)
        sendKey = if (localIsLow) okForHigh else okForLow
        receiveKey = if (localIsLow) okForLow else okForHigh

        // Short authentication string from the same shared secret and salt.
        sasCode = sasFrom(shared, salt)
    }

    /**
     * Encrypts one payload into a self-describing packet: 12-byte IV || AES-256-GCM
     * ciphertext+tag (16-byte tag appended by the Cipher).
     */
    fun seal(plaintext: ByteArray): ByteArray {
        val key = sendKey ?: error("session not established")
        if (recordVersion < 2) return aesGcmSeal(key, plaintext)
        // v2: counter nonce, AAD binds the same counter.
        val seq = sendSeq.getAndIncrement()
        // Nonce uniqueness under one send key rests only on this counter, so a sequence must never
        // be sealed twice.
        val nonce = nonceForSeq(seq)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aadV2(seq))
        // Output is the 12-byte nonce, then the ciphertext, then the 16-byte tag. The receiver
        // reads the sequence back out of the nonce.
        return nonce + cipher.doFinal(plaintext)
    }

    /**
     * Decrypts one packet produced by the remote [seal]. A v2 session accepts only v2 records; a
     * v1 session tries the v2 record first and the legacy v1 record is the fallback. A replayed
     * or too-old v2 sequence throws [ReplayException].
     */
    fun open(packet: ByteArray): ByteArray {
        val key = receiveKey ?: error("session not established")
        // A v2 session never falls back, so legacy records are rejected here.
        if (recordVersion >= 2) return openV2(key, packet)
        try {
            return openV2(key, packet)
        } catch (e: ReplayException) {
            throw e
        } catch (e: Exception) {
            // Not a valid v2 record: try the legacy record.
        }
        // Failures here propagate. A packet that is neither a valid v2 nor a valid v1 record
        // throws.
        return aesGcmOpen(key, packet)
    }

    private fun openV2(key: ByteArray, packet: ByteArray): ByteArray {
        // The minimum is 28 bytes: a 12-byte nonce plus a 16-byte tag, which is exactly the size
        // of an empty plaintext.
        require(packet.size >= IV_LEN + TAG_BITS / 8) { "ciphertext too short (${packet.size})" }
        val nonce = packet.copyOfRange(0, IV_LEN)
        // The sequence comes from nonce bytes 4..11. All 12 nonce bytes feed GCM, so tampering
        // with any of them fails the tag check.
        val seq = seqFromNonce(nonce)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // Rebuilt from the received sequence. If it differs from what the sender bound, doFinal
        // throws.
        cipher.updateAAD(aadV2(seq))
        val plaintext = cipher.doFinal(packet, IV_LEN, packet.size - IV_LEN)
        // Mark only after the AEAD tag verified: a forged sequence number must not poison the
        // replay window.
        if (!replay.accept(seq)) throw ReplayException("replayed or too-old sequence $seq")
        return plaintext
    }

    private fun nonceForSeq(seq: Long): ByteArray {
        val nonce = ByteArray(IV_LEN) // first 4 bytes stay zero
        // Example: seq 1 gives 00 00 00 00 00 00 00 00 00 00 00 01.
        putLongBE(nonce, 4, seq)
        return nonce
    }

    private fun seqFromNonce(nonce: ByteArray): Long = getLongBE(nonce, 4)

    private fun aadV2(seq: Long): ByteArray {
        val seqBytes = ByteArray(8)
        putLongBE(seqBytes, 0, seq)
        return AAD_CONTEXT_V2 + seqBytes
    }

    /**
     * Transcript for the identity channel binding:
     * DOMAIN || first-32 || second-32 in the same X25519 public-key ordering the HKDF salt
     * uses. Null until [establish].
     */
    fun channelBinding(): ByteArray? {
        val pk = peerKey ?: return null
        val localIsLow = compareUnsigned(localPublicKey, pk) < 0
        val first = if (localIsLow) localPublicKey else pk
        val second = if (localIsLow) pk else localPublicKey
        // This is the domain bytes plus 64 key bytes, in the same order as the HKDF salt, so both
        // ends produce identical bytes.
        return CHANNEL_BINDING_DOMAIN + first + second
    }

    private companion object {
        const val KEY_LEN = 32
        const val AES_KEY_LEN = 32
        const val IV_LEN = 12
        const val TAG_BITS = 128
        const val HMAC_SHA256 = "HmacSHA256"
        const val AES_GCM = "AES/GCM/NoPadding"
        val SECURE_RANDOM = SecureRandom()

        val INFO_LOW_TO_HIGH = "welrimex-nearby-v1 low->high".toByteArray(Charsets.US_ASCII)
        val INFO_HIGH_TO_LOW = "welrimex-nearby-v1 high->low".toByteArray(Charsets.US_ASCII)

        // AAD of v1 records.
        val AAD_CONTEXT = "welrimex-nearby-v1".toByteArray(Charsets.US_ASCII)

        // AAD prefix of v2 records; the 8-byte big-endian sequence number is appended.
        val AAD_CONTEXT_V2 = "welrimex-nearby-v2".toByteArray(Charsets.US_ASCII)
        val SAS_INFO = "welrimex-sas-v1".toByteArray(Charsets.US_ASCII)

        // Domain prefix of the channel-binding transcript.
        val CHANNEL_BINDING_DOMAIN = "welrimex-nearby-identity-v1".toByteArray(Charsets.US_ASCII)

        // Deterministic 6-digit SAS code: HKDF over the ECDH shared secret and the
        // sorted-public-key salt, the same inputs the direction-key derivation uses.
        fun sasFrom(shared: ByteArray, salt: ByteArray): String {
            val sasBytes = hkdfSha256(shared, salt, SAS_INFO, 8)
            // Clearing the sign bit keeps the remainder non-negative. %06d pads it, so 42 becomes
            // "000042".
            val candidate = getLongBE(sasBytes, 0) and Long.MAX_VALUE
            return "%06d".format(candidate % 1_000_000L)
        }

        fun putLongBE(buf: ByteArray, offset: Int, value: Long) {
            for (i in 0 until 8) {
                // The most significant byte goes to offset, and the least significant to offset +
                // 7.
                buf[offset + i] = (value ushr (8 * (7 - i))).toByte()
            }
        }

        fun getLongBE(buf: ByteArray, offset: Int): Long {
            var value = 0L
            for (i in 0 until 8) {
                // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
                value = (value shl 8) or (buf[offset + i].toLong() and 0xFFL)
            }
            return value
        }

        fun aesGcmSeal(key: ByteArray, plaintext: ByteArray): ByteArray {
            val iv = ByteArray(IV_LEN)
            // A fresh random nonce per v1 record, so uniqueness here is only probabilistic.
            SECURE_RANDOM.nextBytes(iv)
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(AAD_CONTEXT)
            return iv + cipher.doFinal(plaintext)
        }

        fun aesGcmOpen(key: ByteArray, packet: ByteArray): ByteArray {
            require(packet.size >= IV_LEN + TAG_BITS / 8) { "ciphertext too short (${packet.size})" }
            val iv = packet.copyOfRange(0, IV_LEN)
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(AAD_CONTEXT)
            return cipher.doFinal(packet, IV_LEN, packet.size - IV_LEN)
        }

        /**
         * HKDF (RFC 5869, SHA-256), Extract-then-Expand:
         *   PRK  = HMAC-SHA256(salt, IKM)
         *   OKM  = first `length` bytes of T(1) || T(2) || ...
         *   T(i) = HMAC-SHA256(PRK, T(i-1) || info || i)   with T(0)=empty, counter byte i.
         */
        fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
            val mac = Mac.getInstance(HMAC_SHA256)
            // Extract
            mac.init(SecretKeySpec(salt, HMAC_SHA256))
            val prk = mac.doFinal(ikm)
            // Expand
            mac.init(SecretKeySpec(prk, HMAC_SHA256))
            val okm = ByteArray(length)
            var previousT = ByteArray(0)
            var offset = 0
            var counter = 1
            // A 32-byte key takes one HMAC block. The 8-byte SAS takes the first 8 bytes of T(1).
            while (offset < length) {
                mac.update(previousT)
                mac.update(info)
                // This is a single counter byte, as RFC 5869 specifies, which limits output to 255
                // blocks. The callers here ask for 32 or 8 bytes.
                mac.update(counter.toByte())
                previousT = mac.doFinal()
                val copyLen = minOf(previousT.size, length - offset)
                previousT.copyInto(okm, offset, 0, copyLen)
                offset += copyLen
                counter++
            }
            return okm
        }

        /** Lexicographic unsigned byte-wise comparison. */
        fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
            val limit = minOf(a.size, b.size)
            for (i in 0 until limit) {
                // Bytes are compared as unsigned values, so 0x80 sorts above 0x7F.
                val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
                if (diff != 0) return diff
            }
            // A prefix sorts first. For two 32-byte keys, this line is reached only when they are
            // equal, and then returns 0.
            return a.size - b.size
        }
    }
}
