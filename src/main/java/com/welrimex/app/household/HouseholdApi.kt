/*
 * Wraps the household backend: each call builds a JSON request around this device's hash or the
 * stored household token, performs one blocking HTTP exchange and maps the reply to a small
 * result. create and join store the returned token through HouseholdPrefs. unlink, postSummary and
 * fetchRoster read that token first and return false or null when none is stored. All POSTs go
 * through postRaw, with post adding the 2xx check and JSON parsing. fetchRoster instead uses a GET
 * whose body must pass SignedPayload verification and name this device. Every public method
 * catches failures and reports them as null, false or an error result.
 */
package com.welrimex.app.household

import android.content.Context
import com.welrimex.app.net.SignedPayload
import com.welrimex.app.payments.BuyApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for the household endpoints (create · join · unlink · summary ·
 * roster). Blocking network — call from a background thread.
 * Identity is deviceHash (from BuyApi).
 */
object HouseholdApi {
    private const val BASE_URL = "https://app-backend.example"
    /**
     * Applied to both connect and read on every request, so a single stalled phase fails after 10
     * seconds.
     */
    private const val TIMEOUT_MS = 10_000

    /** Creates a household and stores the token. Returns (householdId, code), or null on failure. */
    fun create(context: Context, nickname: String): Pair<String, String>? {
        // The return null statements inside this block leave create directly because runCatching
        // is inline; thrown exceptions become null through getOrNull.
        return runCatching {
            val body = JSONObject().apply {
                put("action", "create")
                put("deviceHash", BuyApi.deviceHash(context))
                put("nickname", nickname)
            }
            val res = post(context, "/api/household/link", body) ?: return null
            // A 2xx reply without a non-blank householdId counts as failure, and any token it
            // carried is then not stored.
            val id = res.optString("householdId").takeIf { it.isNotBlank() } ?: return null
            // The token is saved only when non-blank, so an empty one never replaces a stored
            // token; code falls back to an empty string when absent.
            res.optString("token").takeIf { it.isNotBlank() }?.let { HouseholdPrefs.setToken(context, it) }
            id to res.optString("code")
        }.getOrNull()
    }

    /** Joins by code and stores the token. Returns (ok, householdId | message). */
    fun join(context: Context, code: String, nickname: String): JoinResult {
        // Any exception, such as a timeout inside postRaw, becomes a failed JoinResult with the
        // generic network message.
        return runCatching {
            val body = JSONObject().apply {
                put("action", "join")
                put("deviceHash", BuyApi.deviceHash(context))
                put("code", code)
                put("nickname", nickname)
            }
            // postRaw is called instead of post so that a non-2xx reply's body can still supply
            // the server's error text.
            val (status, text) = postRaw(context, "/api/household/link", body)
            val o = runCatching { JSONObject(text) }.getOrNull()
            // Success needs all three: a 2xx status, a body that parses as a JSON object, and ok
            // set to true. For example, a 200 with {"ok":false,"error":"Full"} becomes a failure
            // carrying "Full".
            if (status !in 200..299 || o == null || !o.optBoolean("ok")) {
                val msg = o?.optString("error")?.takeIf { it.isNotBlank() } ?: "Couldn't join that household."
                return JoinResult(false, error = msg)
            }
            o.optString("token").takeIf { it.isNotBlank() }?.let { HouseholdPrefs.setToken(context, it) }
            JoinResult(true, o.optString("householdId"))
        }.getOrElse { JoinResult(false, error = "Network error.") }
    }

    /** Removes the link server‑side. */
    fun unlink(context: Context): Boolean {
        return runCatching {
            // Without a stored token no request is made and false is returned at once.
            val token = HouseholdPrefs.token(context) ?: return false
            val body = JSONObject().apply {
                put("action", "unlink")
                put("token", token)
            }
            // True only for a 2xx reply whose body also parses as JSON, since post yields null
            // otherwise.
            post(context, "/api/household/link", body) != null
        }.getOrDefault(false)
    }

    /** Pushes this device's usage summary. Returns true on 2xx. */
    fun postSummary(context: Context, usedGb: Double, budgetGb: Double, pct: Int): Boolean {
        return runCatching {
            val token = HouseholdPrefs.token(context) ?: return false
            val body = JSONObject().apply {
                put("token", token)
                put("usedGb", usedGb)
                put("budgetGb", budgetGb)
                put("pct", pct)
            }
            // Unlike unlink, only the status counts here and the reply body is ignored.
            postRaw(context, "/api/household/summary", body).first in 200..299
        }.getOrDefault(false)
    }

    /**
     * Fetches the roster. Trust gate: only a verified signed envelope whose
     * `sub` matches THIS device is rendered. Returns null on any failure
     * (no link, network, bad signature, sub mismatch).
     */
    fun fetchRoster(context: Context): Roster? {
        return try {
            // The token travels in the X-Household-Token header, and no request is sent when none
            // is stored.
            val token = HouseholdPrefs.token(context) ?: return null
            val conn = (URL("$BASE_URL/api/household").openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Household-Token", token)
            }
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                val plaintext = SignedPayload.verifyAndExtract(raw) ?: return null
                val o = JSONObject(plaintext)
                // Checked before any member is read, so a verified roster issued for a different
                // device hash yields null.
                if (o.optString("sub") != BuyApi.deviceHash(context)) return null // payload must be addressed to this device

                // A verified payload without a members array returns null, while an empty array
                // gives a Roster with no members.
                val arr = o.optJSONArray("members") ?: return null
                val members = (0 until arr.length()).mapNotNull { i ->
                    val m = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Missing numbers default to zero, and lastSync stays null when the key is
                    // absent or JSON null instead of reading as 0.
                    HouseholdMember(
                        nickname = m.optString("nickname"),
                        isOwner = m.optBoolean("isOwner"),
                        usedGb = m.optDouble("usedGb", 0.0),
                        budgetGb = m.optDouble("budgetGb", 0.0),
                        pct = m.optInt("pct", 0),
                        lastSync = if (m.isNull("lastSync")) null else m.optLong("lastSync"),
                    )
                }
                // cap defaults to 2 when absent or not numeric, and code becomes an empty string
                // when it is null or missing.
                Roster(
                    householdId = o.optString("householdId"),
                    code = if (o.isNull("code")) "" else o.optString("code"),
                    cap = o.optInt("cap", 2),
                    members = members,
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // Throwable is caught rather than Exception, so errors raised while reading or parsing
            // also end as null.
            null
        }
    }

    private fun post(context: Context, path: String, body: JSONObject): JSONObject? {
        val (status, text) = postRaw(context, path, body)
        if (status !in 200..299) return null
        // Returns null for non-2xx statuses and for 2xx bodies that are not a JSON object, such as
        // an empty reply.
        return runCatching { JSONObject(text) }.getOrNull()
    }

    private fun postRaw(context: Context, path: String, body: JSONObject): Pair<Int, String> {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Welrimex")
        }
        try {
            // The body must be written before responseCode is read, because reading it is what
            // completes the request; toByteArray encodes the JSON as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the text then becomes
            // empty, so callers still get the status.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return status to text
        } finally {
            // Releases the connection even when the write or read throws; the exception still
            // reaches the caller's runCatching.
            conn.disconnect()
        }
    }
}
