package com.welrimex.app.vendors

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * A list of places to buy cheap data.
 *
 * The list is fetched from the server and falls back to [defaults] when offline, on a non-200
 * response, on any error, or when the fetched list is empty.
 */
object VendorDirectory {

    private const val BASE_URL = "https://api-host.example"

    val defaults: List<Vendor> = listOf(
        Vendor("AidaPay", "https://aidapay.ng", "Cheap data, airtime & bill payments", playId = "com.qsoft.aidapay"),
        Vendor("Aimtoget", "https://aimtoget.com", "Discounted data bundles"),
        Vendor("HonourWorld", "https://honourworld.com", "Data, airtime & VTU services"),
    )

    /** Best-effort fetch; never throws, always returns something. */
    fun fetch(): List<Vendor> = try {
        val conn = (URL("$BASE_URL/api/vendors").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "Welrimex")
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) defaults
            else {
                // A malformed body throws here and ends in the outer catch, which returns the
                // defaults.
                val arr = JSONArray(conn.inputStream.bufferedReader().readText())
                val out = ArrayList<Vendor>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = o.optString("name")
                    val url = o.optString("url")
                    // Entries missing a name or url are skipped rather than failing the whole
                    // list.
                    if (name.isNotBlank() && url.isNotBlank()) {
                        out.add(Vendor(name, url, o.optString("note"),
                            o.optString("playId").takeIf { it.isNotBlank() }))
                    }
                }
                // A response with no usable entries yields the defaults, so callers never get an
                // empty list.
                out.ifEmpty { defaults }
            }
        } finally {
            // Runs on every path, including when reading or parsing throws.
            conn.disconnect()
        }
    } catch (_: Exception) {
        defaults
    }
}
