/*
 * Reads the private prefs first and reaches the network only on a cache miss, so once an id is
 * stored no further request is sent.
 */
package com.welrimex.app.payments

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches this device's support id from POST /api/support-id, identified by
 * BuyApi's device hash, and caches it in prefs.
 */
object SupportIdApi {
    private const val BASE_URL = "https://support.example"
    private const val PREFS = "hw_support"
    private const val KEY = "support_id"

    /** Returns the cached support id, or fetches it, or null on any failure. Blocking. */
    fun fetch(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        // runCatching turns any exception, including network and JSON parse errors, into a null
        // result.
        return runCatching {
            val conn = URL("$BASE_URL/api/support-id").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Connecting and reading may each wait up to 8000 ms, so call this off the main
                // thread.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "AppClient")
                val body = JSONObject().apply {
                    put("deviceHash", BuyApi.deviceHash(context))
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Any non-200 status yields null without caching, so the next call retries.
                if (conn.responseCode != 200) return@runCatching null
                val raw = conn.inputStream.bufferedReader().readText()
                // A missing or blank supportId becomes null and is not stored.
                val id = JSONObject(raw).optString("supportId").takeIf { it.isNotBlank() }
                id?.also { prefs.edit().putString(KEY, it).apply() }
            } finally {
                // Runs on every exit path, including the early null return and thrown errors.
                conn.disconnect()
            }
        }.getOrNull()
    }
}
