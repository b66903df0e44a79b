package com.welrimex.app.work

import android.content.Context
import com.welrimex.app.data.DataUsage
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HushVpnService
import com.welrimex.app.firewall.Rule
import com.welrimex.app.firewall.ScheduledRules
import com.welrimex.app.firewall.TimeWindow
import com.welrimex.app.net.SignedPayload
import com.welrimex.app.payments.BuyApi
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the optional workplace ("Work") policy service.
 *
 *  - Requests use short timeouts, and network or server failures are turned
 *    into a result value instead of being thrown into the caller.
 *  - When a refresh fails, the last verified policy stays in WorkPrefs.
 *  - A server-reported revocation (HTTP 401) clears the local seat.
 */
object WorkApi {

    private const val BASE_URL = "https://service.example"
    private const val TIMEOUT_MS = 8000

    data class EnrollResult(val ok: Boolean, val error: String? = null)

    fun isEnrolled(context: Context): Boolean = WorkPrefs.isEnrolled(context)

    /** Joins an organisation with an enrolment code and returns the outcome for display. */
    fun enroll(context: Context, code: String): EnrollResult {
        /**
         * Without an entitlement token, no request is made.
         */
        val entitlementToken = Entitlement.bearerToken(context)
            ?: return EnrollResult(false, "Couldn't reach the server")
        return try {
            val conn = (URL("$BASE_URL/api/work/enroll").openConnection()
                as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Entitlement-Token", entitlementToken)
            }
            val (status, text) = try {
                // Surrounding whitespace is trimmed from the code before it is sent.
                val body = JSONObject().put("code", code.trim()).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                // errorStream can be null. The text then becomes empty, JSON parsing fails inside
                // runCatching, and the generic message is used.
                val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                status to text
            } finally {
                // Disconnects on both success and failure paths.
                conn.disconnect()
            }
            if (status !in 200..299) {
                // Prefer the server's own error message over a generic one.
                val reason = runCatching { JSONObject(text).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() }
                    ?: "Couldn't join (error $status)"
                return EnrollResult(false, reason)
            }
            // A malformed success body throws here and is reported as "Network error".
            val json = JSONObject(text)
            val token = json.optString("token")
            if (token.isBlank()) return EnrollResult(false, "Bad server response")
            // The seat must be stored before refresh, because refresh reads the seat token.
            WorkPrefs.setSeat(context, token, json.optString("orgId"))
            // Fetch the organisation's policy right away.
            refresh(context)
            EnrollResult(true)
        } catch (_: Exception) {
            EnrollResult(false, "Network error")
        }
    }

    /**
     * Pull the current policy and store it if it verifies; the VPN is
     * reconfigured only when the rules or the lock flag changed.
     * Returns true when a policy was applied, false otherwise. A revocation
     * (HTTP 401) clears the seat and also returns false.
     */
    fun refresh(context: Context): Boolean {
        val seat = WorkPrefs.seatToken(context) ?: return false
        return try {
            val conn = (URL("$BASE_URL/api/work/policy").openConnection()
                as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Work-Token", seat)
            }
            val (status, body) = try {
                val status = conn.responseCode
                val body = if (status == 200) {
                    // Only a 200 body is read, because nothing else in it is used.
                    conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                } else {
                    ""
                }
                status to body
            } finally {
                conn.disconnect()
            }
            when (status) {
                200 -> {
                    // A payload that fails verification returns false and leaves the stored policy
                    // as it was.
                    val payloadJson = SignedPayload.verifyAndExtract(body) ?: return false
                    val payload = JSONObject(payloadJson)
                    // Reject a payload that is not:
                    //  - signed for THIS device
                    if (payload.optString("sub") != BuyApi.deviceHash(context)) return false
                    //  - from THIS org
                    if (payload.optString("orgId") != WorkPrefs.orgId(context)) return false
                    //  - dated, and not older than the stored issue-time floor
                    val issuedAt = payload.optLong("issuedAt", 0L)
                    val floor = WorkPrefs.issuedAtFloor(context)
                    // A missing issuedAt reads as 0 and is rejected. A value equal to the floor
                    // passes, so the same policy served again still verifies, while anything older
                    // than the floor is refused.
                    if (issuedAt <= 0 || issuedAt < floor) return false

                    val rules = parseRules(payload.optJSONArray("rules"))
                    val json = ScheduledRules.toJson(rules)
                    val locked = payload.optBoolean("locked", false)
                    // Compares the re-serialised rules rather than the raw server JSON. Fields
                    // that parseRules drops or defaults therefore don't count as a change and
                    // don't trigger a reconfigure.
                    val changed = WorkPrefs.rulesJson(context) != json ||
                        WorkPrefs.isLocked(context) != locked
                    // Stored even when nothing changed, so the latest issuedAt is always recorded.
                    WorkPrefs.setPolicy(context, issuedAt, json, locked)
                    // Runs after setPolicy so the service reads the rules just stored.
                    if (changed) HushVpnService.reconfigure(context)
                    true
                }
                401 -> {
                    // The server revoked this seat: clear the workplace
                    // bindings and reconfigure the VPN.
                    WorkPrefs.clear(context)
                    // Runs after clear so the VPN picks up the state without workplace rules.
                    HushVpnService.reconfigure(context)
                    false
                }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Package names the current workplace policy caps. */
    fun cappedPackages(context: Context): List<String> =
        ScheduledRules.fromJson(WorkPrefs.rulesJson(context))
            .map { it.pkg }
            .distinct()

    fun cappedCount(context: Context): Int = cappedPackages(context).size

    fun isLocked(context: Context): Boolean = WorkPrefs.isLocked(context)

    /**
     * Leave the organisation: tell the server (best-effort), then clear the
     * seat, disable the firewall and stop the VPN service.
     */
    fun leave(context: Context) {
        val seat = WorkPrefs.seatToken(context)
        if (seat != null) {
            try {
                val conn = (URL("$BASE_URL/api/work/leave").openConnection()
                    as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("User-Agent", "Welrimex")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-Work-Token", seat)
                }
                try {
                    conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    conn.responseCode           // drain; outcome doesn't matter
                } finally {
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                // best-effort — local state is cleared regardless
            }
        }
        // Local state is cleared even when the server call failed or was never made because no
        // seat was stored.
        WorkPrefs.clear(context)
        // The firewall is disabled first, then the running service is told to stop.
        FirewallPrefs.setEnabled(context, false)
        context.startService(HushVpnService.stopIntent(context))
    }

    /**
     * Report the combined mobile data use of the apps the workplace policy
     * caps, in decimal megabytes. Best-effort: never throws into the caller,
     * and does nothing when not enrolled or when no app is capped.
     */
    fun postUsage(context: Context) {
        val seat = WorkPrefs.seatToken(context) ?: return
        val capped = cappedPackages(context).toSet()
        // Skips both the usage query and the request.
        if (capped.isEmpty()) return                // nothing tracked — no noise
        val bytes: Long = try {
            DataUsage.mobileUsage(context).apps
                .filter { it.pkg != null && it.pkg in capped }
                .sumOf { it.bytes }
        } catch (_: Throwable) {
            // If usage can't be read, nothing is posted, rather than reporting zero.
            return
        }
        try {
            // Decimal MB (÷1,000,000).
            val mb = (bytes / 1_000_000).toInt()
            val conn = (URL("$BASE_URL/api/work/usage").openConnection()
                as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Work-Token", seat)
            }
            try {
                val body = JSONObject().put("mb", mb).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode           // drain; outcome doesn't matter
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // best-effort
        }
    }

    /**
     * Report whether Welrimex's filter is currently enforcing on this handset.
     * Best-effort like the other beacons: never throws into the caller.
     */
    fun reportCompliance(context: Context, enforcing: Boolean) {
        val seat = WorkPrefs.seatToken(context) ?: return
        try {
            val conn = (URL("$BASE_URL/api/work/compliance").openConnection()
                as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Work-Token", seat)
            }
            try {
                val body = JSONObject().put("enforcing", enforcing).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode           // drain; outcome doesn't matter
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // best-effort
        }
    }

    /**
     * Fire-and-forget background refresh: pulls the policy, then posts the
     * usage and compliance beats. Does nothing when not enrolled.
     */
    fun refreshAsync(context: Context) {
        if (!WorkPrefs.isEnrolled(context)) return
        // The background thread holds only the application context, never the caller's.
        val app = context.applicationContext
        Thread {
            try {
                // The refresh runs first, so postUsage reads the capped packages from the policy
                // just stored. If a 401 cleared the seat, the beacons that follow find no seat
                // token and return early.
                refresh(app)
                postUsage(app)
                reportCompliance(app, HushVpnService.isRunning)
            } catch (_: Throwable) {
                // best-effort — the cached policy stands untouched
            }
        }.start()
    }

    private fun parseRules(arr: JSONArray?): List<Rule> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Rule>()
        for (i in 0 until arr.length()) {
            // Entries that aren't objects, or that have a blank pkg, are skipped rather than
            // failing the whole policy.
            val o = arr.optJSONObject(i) ?: continue
            val pkg = o.optString("pkg")
            if (pkg.isBlank()) continue
            val window = o.optJSONObject("window")?.let { w ->
                val days = mutableSetOf<Int>()
                w.optJSONArray("days")?.let { d ->
                    for (j in 0 until d.length()) days.add(d.optInt(j))
                }
                // A missing startMin or endMin reads as 0.
                TimeWindow(w.optInt("startMin"), w.optInt("endMin"), days)
            }
            // When absent, onMobile defaults to true and onWifi to false.
            out.add(
                Rule(
                    pkg,
                    o.optBoolean("onMobile", true),
                    o.optBoolean("onWifi", false),
                    window,
                )
            )
        }
        return out
    }
}
