/*
 * Fetches the catalogue of manageable apps over HTTP and parses it into App records. The last body
 * that parsed to at least one app is kept in private preferences. catalog tries the network first
 * and falls back to that cached body on any error or non-200 reply. It returns an empty list when
 * neither is available. The request blocks the calling thread.
 */
package com.welrimex.app.work

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the catalogue of "manage this?" apps from the server so it can change without an
 * app update.
 */
object BlockableAppApi {

    /** One managed-profile app. */
    data class App(val id: String, val label: String, val pkg: String, val category: String)

    private const val ENDPOINT = "https://api-host.example/api/blockable-apps"
    private const val PREFS = "hw_blockable_apps"
    private const val KEY = "catalog"
    private const val TIMEOUT_MS = 8000

    /** Fresh from the API; cached locally; falls back to the cache; else an empty list. */
    fun catalog(context: Context): List<App> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val freshBody = runCatching {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Welrimex")
            }
            try {
                // A non-200 status yields null, which sends control to the cached body just as a
                // thrown error does.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) null
                else conn.inputStream.bufferedReader().readText()
            } finally {
                conn.disconnect()
            }
        }.getOrNull()

        // With neither a fresh nor a cached body, this returns early and leaves preferences
        // untouched.
        val body = freshBody ?: prefs.getString(KEY, null) ?: return emptyList()
        // A malformed body, fresh or cached, becomes an empty list rather than an exception.
        val parsed = runCatching { parse(body) }.getOrElse { emptyList() }
        // An empty fresh result is still returned, but the older cached catalogue is kept.
        if (freshBody != null && parsed.isNotEmpty()) {
            prefs.edit().putString(KEY, freshBody).apply()
        }
        return parsed
    }

    private fun parse(body: String): List<App> {
        val apps = JSONObject(body).optJSONArray("apps") ?: return emptyList()
        val out = mutableListOf<App>()
        for (i in 0 until apps.length()) {
            // Non-object entries and entries with a blank or missing pkg are skipped.
            val o = apps.optJSONObject(i) ?: continue
            val pkg = o.optString("pkg").takeIf { it.isNotBlank() } ?: continue
            // Absent keys default: {"pkg":"a.b"} becomes App("a.b","a.b","a.b","other").
            out.add(
                App(
                    id = o.optString("id", pkg),
                    label = o.optString("label", pkg),
                    pkg = pkg,
                    category = o.optString("category", "other")
                )
            )
        }
        return out
    }
}
