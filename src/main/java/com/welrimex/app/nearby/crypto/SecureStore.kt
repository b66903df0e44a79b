package com.welrimex.app.nearby.crypto

import android.content.Context

import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/**
 * Encrypted local chat-storage key.
 *
 * Data is encrypted under an AES-256-GCM key whose keyset is wrapped by an
 * Android Keystore master key (Google Tink).
 */
object SecureStore {
    /**
     * Renaming either of these loses the stored keyset, and existing ciphertext becomes
     * undecryptable.
     */
    private const val KEYSET_NAME = "welrimex_chat_keyset"
    private const val PREF_FILE = "welrimex_keyset"
    // Android Keystore master-key URI: Tink wraps the chat keyset with this key.
    private const val MASTER_KEY_URI = "android-keystore://welrimex_chat_master"
    /**
     * The same AAD must be used to decrypt, so changing it makes all existing data unreadable.
     */
    private val AAD = "welrimex-at-rest".toByteArray()

    @Volatile private var cached: Aead? = null

    private fun aead(context: Context): Aead {
        // This is double-checked locking: the @Volatile read skips the lock once the primitive is
        // built.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // AEAD key types must be registered before the keyset handle can yield an Aead
            // primitive.
            AeadConfig.register()
            val handle = AndroidKeysetManager.Builder()
                .withSharedPref(context.applicationContext, KEYSET_NAME, PREF_FILE)
                .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                .withMasterKeyUri(MASTER_KEY_URI)
                .build()
                .keysetHandle
            val primitive = handle.getPrimitive(Aead::class.java)
            cached = primitive
            return primitive
        }
    }

    /** AES-256-GCM encrypt with the Keystore-protected key. */
    fun encrypt(context: Context, plaintext: ByteArray): ByteArray =
        aead(context).encrypt(plaintext, AAD)

    /** Inverse of [encrypt]; throws on any failure (tamper, wrong key). */
    fun decrypt(context: Context, ciphertext: ByteArray): ByteArray =
        aead(context).decrypt(ciphertext, AAD)
}
