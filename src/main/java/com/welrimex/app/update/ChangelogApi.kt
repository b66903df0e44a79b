/*
 * Fetches every release from a fixed endpoint with a blocking HTTP GET and parses the JSON into
 * ChangeEntry items; runCatching turns any exception into null.
 */
package com.welrimex.app.update

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Récupère le journal de versions depuis l'API. */
object ChangelogApi {

    private const val ENDPOINT = "https://updates.example/api/app-version?all=1"
    /**
     * Used for connect and read separately, each allowed up to 8 seconds.
     */
    private const val TIMEOUT_MS = 8_000

    /**
     * Appelle `?all=1` et renvoie les sorties de version, ou `null` en cas
     * d'échec (réseau / HTTP non-200 / réponse invalide).
     */
    fun fetch(): List<ChangeEntry>? = runCatching {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", "Welrimex")
            setRequestProperty("Accept", "application/json")
        }
        val body = try {
            // A non-200 status returns null without reading the body, and finally still
            // disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
        // A missing or non-array versions key yields an empty list, not null; malformed JSON
        // throws and ends as null.
        val versions = JSONObject(body).optJSONArray("versions") ?: return@runCatching emptyList<ChangeEntry>()
        buildList {
            for (i in 0 until versions.length()) {
                // Items that are not objects or lack a non-blank name or changelog are skipped;
                // versionCode becomes 0 when absent.
                val o = versions.optJSONObject(i) ?: continue
                val name = o.optString("versionName").takeIf { it.isNotBlank() } ?: continue
                val changelog = o.optString("changelog").takeIf { it.isNotBlank() } ?: continue
                add(
                    ChangeEntry(
                        versionName = name,
                        versionCode = o.optInt("versionCode"),
                        changelog = changelog,
                        releasedAt = o.optString("releasedAt").takeIf { it.isNotBlank() },
                    )
                )
            }
        }
    }.getOrNull()
}
