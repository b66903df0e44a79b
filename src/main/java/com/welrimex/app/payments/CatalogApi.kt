package com.welrimex.app.payments

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the live SKU catalog endpoint.
 *
 *  - [prices] returns id → price-in-naira. The response is persisted to
 *    SharedPreferences; when the fetch fails the last known set is returned,
 *    and with nothing cached an empty map.
 *  - [catalog] returns the full entries ([SkuInfo]) and is not cached.
 */
object CatalogApi {
    private const val ENDPOINT = "https://catalog.example/api/skus"
    private const val PREFS = "hw_catalog"
    private const val KEY = "prices"

    /** The active-SKU price map — id → price in naira. */
    fun prices(context: Context): Map<String, Int> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fresh: Map<String, Int>? = runCatching {
                val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000; readTimeout = 8_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "StoreApp")
                }
                try {
                    if (conn.responseCode == 200) {
                        val text = conn.inputStream.bufferedReader().readText()
                        // A missing "skus" array counts as a failed fetch, so the cache is kept
                        // rather than overwritten.
                        val skus = JSONObject(text).optJSONArray("skus") ?: return@runCatching null
                        val map = HashMap<String, Int>(skus.length())
                        for (i in 0 until skus.length()) {
                            val obj = skus.optJSONObject(i) ?: continue
                            val id = obj.optString("id").ifBlank { null } ?: continue
                            // Entries without "priceNgn" are left out here, unlike in catalog. A
                            // repeated id keeps the last price seen.
                            if (obj.has("priceNgn")) map[id] = obj.optInt("priceNgn")
                        }
                        map
                    } else null
                } finally { conn.disconnect() }
            }.getOrNull()

        // Any parsed response replaces the cache, even an empty one. An empty "skus" array
        // therefore clears the stored prices.
        if (fresh != null) {
            prefs.edit().putString(KEY, JSONObject(fresh).toString()).apply()
            return fresh
        }
        // Fetch failed — fall back to the last cached set.
        return prefs.getString(KEY, null)?.let { raw ->
            runCatching {
                val obj = JSONObject(raw)
                // Cached values are read back with optInt. An unreadable cache yields an empty
                // map, the same as no cache.
                buildMap { obj.keys().forEach { put(it, obj.optInt(it)) } }
            }.getOrNull() ?: emptyMap()
        } ?: emptyMap()
    }

    /**
     * Catalog price for [sku] in naira, or `null` when there is no fresh
     * answer and no cached one.
     */
    fun priceFor(context: Context, sku: String): Int? = prices(context)[sku]

    /** A catalog entry as the server prices it. */
    data class SkuInfo(val id: String, val label: String, val priceNgn: Int)

    /**
     * The server-priced catalog, fetched live and not cached; an empty list
     * on any failure. `work_seat` entries are left out of the result.
     */
    fun catalog(context: Context): List<SkuInfo> = runCatching {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "StoreApp")
        }
        try {
            if (conn.responseCode != 200) return@runCatching emptyList<SkuInfo>()
            val text = conn.inputStream.bufferedReader().readText()
            val skus = JSONObject(text).optJSONArray("skus") ?: return@runCatching emptyList<SkuInfo>()
            buildList {
                for (i in 0 until skus.length()) {
                    val obj = skus.optJSONObject(i) ?: continue
                    val id = obj.optString("id").ifBlank { null } ?: continue
                    // "work_seat" is dropped only here. prices still returns it when the server
                    // lists it.
                    if (id == "work_seat") continue
                    // A missing label falls back to the id. A missing or non-numeric price becomes
                    // 0, so the entry is kept at price 0.
                    add(SkuInfo(id, obj.optString("label", id), obj.optInt("priceNgn")))
                }
            }
        } finally { conn.disconnect() }
    }.getOrDefault(emptyList())
}
