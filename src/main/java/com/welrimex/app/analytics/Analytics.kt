package com.welrimex.app.analytics

import android.content.Context
import com.welrimex.app.payments.BuyApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Minimal anonymous telemetry: a beacon to /api/activity and funnel events to /api/event.
 * The install is identified only by [BuyApi.deviceHash]; bodies carry that hash, the app version
 * and, for events, the event name and optional metadata.
 * Fully best-effort: everything runs on its own thread and any failure is swallowed.
 */
object Analytics {

    private const val BASE_URL = "https://telemetry.example"
    private const val PREFS = "hw_analytics"
    private const val KEY_LAST_BEACON = "last_beacon_day" // yyyy-MM-dd (UTC) of the last beacon
    private const val KEY_LAST_VERSION = "last_beacon_version" // app version last sent - a change re-beacons same-day
    private const val TIMEOUT_MS = 6000

    /**
     * Send the beacon at most once per UTC day, or again when the app version changes.
     * Non-blocking (own thread); safe to call every launch.
     */
    fun beacon(context: Context) {
        // Use the application context so the background thread does not hold on to the Activity.
        val app = context.applicationContext
        Thread {
            runCatching {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The day is taken in UTC, so the once-per-day boundary does not move with the
                // device time zone.
                val today = todayUtc()
                val version = appVersion(app)
                val sameDay = prefs.getString(KEY_LAST_BEACON, null) == today
                val sameVersion = prefs.getString(KEY_LAST_VERSION, null) == version
                // Skip only when both the day and the version match. A first run with nothing
                // stored, a new day, or an upgrade on the same day all send.
                if (!(sameDay && sameVersion)) {
                    val obj = JSONObject()
                    obj.put("deviceHash", BuyApi.deviceHash(app))
                    obj.put("appVersion", version)
                    // post never throws, so a network error just leaves the stored values
                    // untouched.
                    val sent = post("/api/activity", obj.toString())
                    // Only remember the beacon once the server accepted it, so a failure retries.
                    if (sent) prefs.edit().putString(KEY_LAST_BEACON, today)
                        .putString(KEY_LAST_VERSION, version).apply()
                }
            }
        }.start()
    }

    /**
     * Log a named event, with optional [metadata] sent as a JSON object. Fire-and-forget on its
     * own thread.
     */
    fun event(context: Context, name: String, metadata: Map<String, Any?>? = null) {
        val app = context.applicationContext
        Thread {
            runCatching {
                val obj = JSONObject()
                obj.put("event", name)
                obj.put("deviceHash", BuyApi.deviceHash(app))
                val version = appVersion(app)
                // Unlike the beacon, an empty version is left out of events instead of being sent
                // blank.
                if (version.isNotBlank()) obj.put("appVersion", version)
                if (!metadata.isNullOrEmpty()) {
                    val m = JSONObject()
                    // JSONObject.put with a null value removes the key, so null metadata entries
                    // are dropped.
                    for ((k, v) in metadata) m.put(k, v)
                    obj.put("metadata", m)
                }
                // The result is ignored, so a failed event is lost and never retried.
                post("/api/event", obj.toString())
            }
        }.start()
    }

    /**
     * A missing package or a null versionName becomes "".
     */
    private fun appVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()

    private fun todayUtc(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    // Best-effort POST of a JSON body. Returns true on a 2xx. Never throws.
    private fun post(path: String, body: String): Boolean = runCatching {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Welrimex")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } finally { conn.disconnect() }
    }.getOrDefault(false)
}
