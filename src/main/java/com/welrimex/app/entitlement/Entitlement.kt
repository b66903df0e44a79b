package com.welrimex.app.entitlement

import android.content.Context
import com.welrimex.app.net.SignedPayload
import com.welrimex.app.payments.BuyApi
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the server-signed entitlement service.
 *
 *  - [refresh] pulls the current set of unlocked SKUs and caches it on-device.
 *  - [isUnlocked] consults that cache synchronously.
 *  - [bearerToken] is the device's token, registered with the server on first use.
 */
object Entitlement {
    private const val PREFS = "hw_entitlement"
    private const val KEY_TOKEN = "device_token"
    private const val KEY_SKUS = "skus"
    private const val KEY_ISSUED_AT = "issued_at"
    private const val TIMEOUT_MS = 8000
    private const val BASE_URL = "https://service.example"

    /** Single source of truth for an unlocked feature; "pro" unlocks everything. */
    fun isUnlocked(context: Context, sku: String): Boolean {
        val skus = cachedSkus(context)
        // Any SKU counts as unlocked while "pro" is cached.
        return sku in skus || "pro" in skus
    }

    fun cachedSkus(context: Context): Set<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SKUS, null)
            ?: return emptySet()
        // The cache is one comma-joined string written by fetchAndStore. Blank pieces are dropped,
        // so a stored "" gives an empty set.
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }

    /** The device's token, registering it server-side if needed. */
    fun bearerToken(context: Context): String? = token(context) ?: registerToken(context)

    /**
     * Fetch + cache the signed entitlement. Blocking — call off the main thread.
     * Returns true if an entitlement payload was verified and cached.
     */
    fun refresh(context: Context): Boolean {
        return try {
            // With no stored token and a failed registration, nothing is fetched.
            var tok = token(context) ?: registerToken(context) ?: return false
            when (fetchAndStore(context, tok)) {
                200 -> true
                // There is a single retry. A second 401 falls through to the comparison and
                // returns false.
                401 -> {
                    // Token unknown/revoked — drop it, register a fresh one, retry once.
                    clearToken(context)
                    tok = registerToken(context) ?: return false
                    fetchAndStore(context, tok) == 200
                }
                else -> false
            }
        } catch (e: Exception) {
            // Network, parse or verification exceptions leave the cached SKUs and token as they
            // were.
            false
        }
    }

    /** Returns the HTTP status (200 = stored, -1 = rejected payload, other = server status). */
    private fun fetchAndStore(context: Context, token: String): Int {
        val deviceHash = BuyApi.deviceHash(context)
        val conn = URL("$BASE_URL/api/entitlement").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "Welrimex")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Entitlement-Token", token)

            val code = conn.responseCode
            // A non-200 status returns before the body is read, so the cache is untouched.
            if (code != 200) return code

            val envelope = conn.inputStream.bufferedReader().readText()
            // -1 means the envelope failed verification. The cache is not touched.
            val payload = SignedPayload.verifyAndExtract(envelope) ?: return -1
            val json = JSONObject(payload)

            // The entitlement must be ours (subject = our device hash).
            val sub = json.optString("sub")
            if (sub != deviceHash) return -1

            // Reject payloads older than the one already cached, so a replayed
            // response can't roll the cached entitlement back.
            val issuedAt = json.optLong("issuedAt", 0L)
            val cachePrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Equal timestamps pass. With cached 1000, a payload at 999 is rejected and one at
            // 1000 is stored. A missing issuedAt reads as 0 and passes only while nothing newer is
            // cached.
            if (issuedAt < cachePrefs.getLong(KEY_ISSUED_AT, 0L)) return -1

            val skusJson = json.optJSONArray("skus")
            val skus = mutableListOf<String>()
            // A missing or empty "skus" array stores "", which clears every unlock, "pro"
            // included.
            if (skusJson != null) {
                for (i in 0 until skusJson.length()) {
                    val s = skusJson.optString(i)
                    if (s.isNotBlank()) skus += s
                }
            }
            // SKUs and issuedAt go in one edit, so they are replaced together.
            cachePrefs.edit()
                .putString(KEY_SKUS, skus.joinToString(","))
                .putLong(KEY_ISSUED_AT, issuedAt)
                .apply()
            return 200
        } finally {
            conn.disconnect()
        }
    }

    /** Register this device's token with the server and persist it. */
    private fun registerToken(context: Context): String? {
        return try {
            val deviceHash = BuyApi.deviceHash(context)
            // This is the same path as the fetch. POST registers, and the fetch uses the default
            // GET.
            val conn = URL("$BASE_URL/api/entitlement").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("User-Agent", "Welrimex")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                val body = JSONObject().put("deviceHash", deviceHash).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode != 200) return null
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                // A missing or blank token returns null and persists nothing.
                json.optString("token").takeIf { it.isNotBlank() }?.also { setToken(context, it) }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A blank stored token counts as absent, so callers register a new one.
     */
    private fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    private fun setToken(context: Context, t: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, t).apply()
    }

    private fun clearToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }

    /** Fire-and-forget refresh on a background thread. */
    fun refreshAsync(context: Context) {
        // The application context keeps the thread from holding an Activity.
        val appCtx = context.applicationContext
        // The Boolean result is discarded.
        Thread { runCatching { refresh(appCtx) } }.start()
    }
}
