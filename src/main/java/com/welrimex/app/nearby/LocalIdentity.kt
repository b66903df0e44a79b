package com.welrimex.app.nearby

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Sign
import com.welrimex.app.nearby.crypto.PeerIdentity
import com.welrimex.app.nearby.crypto.SecureStore
import kotlin.random.Random

/**
 * Stable per-device identifier.
 *
 * Peer id format: `hw:<id8hex>` (hex of the 4-byte `id`).
 *
 * This object also manages a persistent Ed25519 identity keypair:
 *  - The public key (32 bytes) is shared so peers can verify our signatures.
 *  - The private key (32 bytes) is stored encrypted via [SecureStore] and
 *    kept decrypted in memory in a `@Volatile` field once [ensure] has run.
 *  - [identityPublicKey] returns an empty array when no keypair is available.
 */
object LocalIdentity {
    private const val PREFS = "nearby_identity"
    private const val KEY   = "id"
    private const val KEY_ID_PUB  = "id_pub"
    private const val KEY_ID_PRIV = "id_priv"  // stored as encrypted blob

    @Volatile private var bytes: ByteArray? = null
    @Volatile private var idPub: ByteArray? = null
    @Volatile private var idPriv: ByteArray? = null  // decrypted-in-memory form
    @Volatile private var fallbackBytes: ByteArray? = null  // in-memory id until ensure() runs

    /**
     * Must be called at least once with a [Context] before signing can be used.
     * Reads / generates the 4-byte id and the Ed25519 identity keypair from
     * SharedPreferences.  Idempotent and thread-safe.
     */
    fun ensure(context: Context) {
        // Lock-free fast path. Both fields are @Volatile, so a finished ensure() is visible here.
        // The check is repeated inside the lock because another thread may have finished while
        // this one waited.
        if (bytes != null && idPub != null) return
        synchronized(this) {
            if (bytes != null && idPub != null) return
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            // --- 4-byte id ---
            if (bytes == null) {
                val stored = prefs.getString(KEY, null)
                // Only an 8-character stored value is reused. A missing or differently sized value
                // is replaced by a fresh random id, which is persisted.
                bytes = if (stored != null && stored.length == 8) {
                    fromHex(stored)
                } else {
                    val b = Random.Default.nextBytes(4)
                    prefs.edit().putString(KEY, toHex(b)).apply()
                    b
                }
            }

            // --- Ed25519 identity keypair ---
            if (idPub == null) {
                val storedPub = prefs.getString(KEY_ID_PUB, null)
                val storedPriv = prefs.getString(KEY_ID_PRIV, null)
                if (storedPub != null && storedPriv != null) {
                    val pub = runCatching { Base64.decode(storedPub, Base64.NO_WRAP) }
                        .getOrNull()?.takeIf { it.size == PeerIdentity.ED25519_KEY_LEN }
                    val priv = runCatching {
                        val encBlob = Base64.decode(storedPriv, Base64.NO_WRAP)
                        SecureStore.decrypt(appContext, encBlob)
                    }.getOrNull()?.takeIf { it.size == PeerIdentity.ED25519_KEY_LEN }
                    // The stored pair is kept only when both halves read back; otherwise a new
                    // pair is generated below.
                    if (pub != null && priv != null) { idPub = pub; idPriv = priv }
                }
                if (idPub == null) {
                    // Generate a new Ed25519 keypair and persist it.
                    val pair = runCatching {
                        // A failure here or in SecureStore.encrypt makes pair null rather than
                        // throwing.
                        val keyPair = Ed25519Sign.KeyPair.newKeyPair()
                        val priv = keyPair.privateKey
                        val pub = keyPair.publicKey
                        prefs.edit()
                            .putString(KEY_ID_PUB, Base64.encodeToString(pub, Base64.NO_WRAP))
                            .putString(KEY_ID_PRIV, Base64.encodeToString(
                                SecureStore.encrypt(appContext, priv), Base64.NO_WRAP))
                            .apply()
                        // apply() writes asynchronously, but the in-memory keys are usable at
                        // once.
                        priv to pub
                    }.getOrNull()
                    idPriv = pair?.first
                    // An empty public key marks a failed generation so it is not retried.
                    idPub = pair?.second ?: ByteArray(0)
                }
            }
        }
    }

    /** 4-byte stable id. */
    val id: ByteArray
        get() {
            // The volatile field is read once so the check and the return see the same value.
            val b = bytes
            if (b != null) return b
            // Fallback when ensure() was not called — use a random id kept only
            // in memory, without persisting it; ensure() still loads the stored id.
            return fallbackBytes ?: Random.Default.nextBytes(4).also { fallbackBytes = it }
        }

    /**
     * For example, bytes 0x0a 0xff 0x00 0x01 give "0aff0001" and peerId "hw:0aff0001".
     */
    val idHex: String
        get() = toHex(id)

    val peerId: String
        get() = "hw:$idHex"

    /** Build the canonical peer-id string for an arbitrary 4-byte id (used for remote peers). */
    fun peerIdFrom(idBytes: ByteArray): String = "hw:${toHex(idBytes)}"

    /**
     * Our Ed25519 identity public key (32 bytes).
     * Empty when no keypair is available.
     */
    val identityPublicKey: ByteArray
        get() = idPub ?: ByteArray(0)

    /**
     * Sign [data] with our Ed25519 identity private key.
     * Returns null if signing is unavailable (key not loaded) or fails.
     */
    fun signIdentity(data: ByteArray): ByteArray? {
        val priv = idPriv ?: return null
        return runCatching {
            Ed25519Sign(priv).sign(data)
        }.getOrNull()
    }

    // --- helpers ---

    private fun toHex(data: ByteArray): String =
        data.joinToString("") { "%02x".format(it) }

    /**
     * Each pair is read as 0..255 and narrowed, so "ff" becomes byte -1.
     */
    private fun fromHex(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
