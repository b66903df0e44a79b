package com.welrimex.app.payments

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.welrimex.app.entitlement.Entitlement
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Thin, transport-only API client for the Welrimex VTU (Buy Airtime / Data) feature.
 *
 * Uses `HttpURLConnection` wrapped in try/catch, JSON via `org.json`, SharedPreferences caching,
 * and a 2-state result for plans ([fetchDataPlans] returns `(plans, stale)`).
 */
object BuyApi {

    private const val BASE_URL = "https://vtu-api.example"
    private const val TIMEOUT_MS = 8000
    // Read deadline for the order-status endpoint, longer than the general timeout.
    private const val STATUS_READ_TIMEOUT_MS = 25000
    private const val PREFS = "welrimex_buy"
    private const val KEY_EMAIL = "email"
    private const val PLANS_CACHE_PREFIX = "plans_"

    // Airtime amount bounds (naira), checked before any request is made.
    const val AIRTIME_MIN = 50
    const val AIRTIME_MAX = 50000

    /** The four supported networks, as (code, display name), in display order. */
    val NETWORKS: List<Pair<String, String>> = listOf(
        "mtn" to "MTN",
        "airtel" to "Airtel",
        "glo" to "Glo",
        "9mobile" to "9mobile",
    )

    /** Result of [fetchDataPlans]: `stale == true` means the network failed and we returned the
     *  last cached list (or empty). */
    data class PlansResult(val plans: List<Plan>, val stale: Boolean)

    /**
     * Fetch data plans for [network] from `GET /api/plans?network=<n>&type=data`. Caches the parsed
     * list per network when it is non-empty. Otherwise returns the last cached list with `stale = true`.
     * Runs the blocking HTTP work inline — call from a background thread.
     */
    fun fetchDataPlans(context: Context, network: String): PlansResult {
        val net = network.trim().lowercase()
        // A blank network makes no request and is not flagged stale, so callers can tell it apart
        // from a failed fetch.
        if (net.isBlank()) return PlansResult(emptyList(), stale = false)
        var plans: List<Plan>? = null
        try {
            val conn = URL("$BASE_URL/api/plans?network=$net&type=data")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "Welrimex")
            conn.setRequestProperty("Accept", "application/json")
            try {
                if (conn.responseCode == 200) {
                    // Only a 200 body is parsed. Any other status leaves plans null and falls
                    // through to the cache.
                    val body = conn.inputStream.reader(Charsets.UTF_8).readText()
                    val arr = JSONArray(body)
                    plans = parsePlans(arr, net)
                }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // fall through to the cache
        }
        // Only a non-empty fresh list replaces the cache and counts as fresh. A 200 with an empty
        // array is handled like a failure: the previous cached list comes back with stale = true.
        if (!plans.isNullOrEmpty()) {
            cachePlans(context, net, plans)
            return PlansResult(plans, stale = false)
        }
        // Network/parse failure or empty list → serve the cached list (possibly empty), flagged stale.
        return PlansResult(cachedPlans(context, net), stale = true)
    }

    private fun parsePlans(arr: JSONArray, net: String): List<Plan> {
        val out = ArrayList<Plan>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val label = o.optString("label")
            val code = o.optString("packageCode")
            val price = o.optInt("priceNgn", -1)
            // Entries missing a label or package code, or with a missing or negative price, are
            // dropped. A price of 0 is kept.
            if (label.isBlank() || code.isBlank() || price < 0) continue
            out.add(
                Plan(
                    network = o.optString("network", net),
                    type = o.optString("type", "data"),
                    label = label,
                    sizeGb = if (o.has("sizeGb") && !o.isNull("sizeGb")) o.optDouble("sizeGb") else null,
                    days = if (o.has("days") && !o.isNull("days")) o.optInt("days") else null,
                    priceNgn = price,
                    providerCode = o.optString("providerCode"),
                    packageCode = code,
                ),
            )
        }
        return out
    }

    private fun planToJson(p: Plan): JSONObject = JSONObject().apply {
        put("network", p.network)
        put("type", p.type)
        put("label", p.label)
        // Null sizes and days are left out rather than written as JSON null, so parsePlans reads
        // them back as null.
        p.sizeGb?.let { put("sizeGb", it) }
        p.days?.let { put("days", it) }
        put("priceNgn", p.priceNgn)
        put("providerCode", p.providerCode)
        put("packageCode", p.packageCode)
    }

    private fun cachePlans(context: Context, net: String, plans: List<Plan>) {
        try {
            val arr = JSONArray()
            plans.forEach { arr.put(planToJson(it)) }
            // apply() writes in the background. A read right after still sees the new value
            // through the shared in-memory preferences.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(PLANS_CACHE_PREFIX + net, arr.toString()).apply()
        } catch (_: Throwable) {
            // cache write is best-effort
        }
    }

    private fun cachedPlans(context: Context, net: String): List<Plan> = try {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PLANS_CACHE_PREFIX + net, null)
        // Cached JSON goes back through parsePlans, so cached and fresh lists follow the same
        // filtering rules.
        if (raw == null) emptyList() else parsePlans(JSONArray(raw), net)
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * True when the device reports an internet-connected network. Returns true when the
     * connectivity manager is unavailable.
     */
    fun isOnline(context: Context): Boolean {
        // A missing connectivity service counts as online, so callers go ahead and try the
        // request.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Start a checkout via `POST /api/checkout`. Validates [req] locally first (returns a
     * [CheckoutResult] with [CheckoutResult.error] set and no network call on bad input). On success
     * returns the [CheckoutResult.authorizationUrl] and [CheckoutResult.ref] of the new order.
     * Runs the blocking HTTP work inline — call from a background thread. Never throws.
     */
    fun checkout(context: Context, req: CheckoutRequest): CheckoutResult {
        // Checks run in order (number, plan, amount, email), and only the first failure is
        // reported. For example, "+234 801 234 5678" becomes "08012345678".
        val msisdn = normalizeMsisdn(req.recipient)
            ?: return CheckoutResult(error = "Enter a valid Nigerian number (e.g. 08012345678).")
        val type = req.type.trim().lowercase()
        val airtime = type == "airtime"
        if (type == "data" && req.packageCode.isNullOrBlank()) {
            return CheckoutResult(error = "Pick a data plan first.")
        }
        val amount = req.amount
        // Both bounds are inclusive: 50 and 50000 pass, 49 and 50001 are rejected.
        if (airtime && (amount == null || amount < AIRTIME_MIN || amount > AIRTIME_MAX)) {
            return CheckoutResult(error = "Enter an amount between ₦$AIRTIME_MIN and ₦$AIRTIME_MAX.")
        }
        if (!isValidEmail(req.email)) {
            return CheckoutResult(error = "Enter an email for your payment receipt.")
        }

        try {
            val body = JSONObject().apply {
                put("network", req.network.trim().lowercase())
                put("type", type)
                put("recipient", msisdn)
                // Only the field for the chosen type is sent: packageCode for data, amount for
                // airtime.
                if (type == "data") put("packageCode", req.packageCode)
                if (airtime) put("amount", amount)
                // The !! cannot fail here, because isValidEmail returned true, which requires a
                // non-null value.
                put("email", req.email!!.trim())
                put("deviceHash", deviceHash(context))
            }.toString()

            val conn = URL("$BASE_URL/api/checkout").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "Welrimex")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // On a non-2xx status the error body is read so the server's message can be shown.
                // A null errorStream gives empty text, which then falls back to the generic
                // message.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.reader(Charsets.UTF_8)?.readText().orEmpty()
                // A body that is not JSON becomes null, which sends the flow to the generic error
                // below.
                val resp = try { JSONObject(text) } catch (_: Throwable) { null }
                if (code in 200..299 && resp != null) {
                    val ref = resp.optString("ref").takeIf { it.isNotBlank() }
                    val url = resp.optString("authorizationUrl").takeIf { it.isNotBlank() }
                    // A 2xx without both ref and authorizationUrl is treated as a failure, not a
                    // partial success.
                    if (ref != null && url != null) {
                        return CheckoutResult(
                            ref = ref,
                            authorizationUrl = url,
                            accessCode = resp.optString("accessCode").takeIf { it.isNotBlank() },
                            amountNgn = if (resp.has("amountNgn")) resp.optInt("amountNgn") else null,
                            network = resp.optString("network").takeIf { it.isNotBlank() },
                            type = resp.optString("type").takeIf { it.isNotBlank() },
                        )
                    }
                    val err = resp.optString("error").ifBlank { "Couldn't start checkout. Try again." }
                    return CheckoutResult(error = err)
                }
                val err = resp?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Couldn't start checkout. Try again."
                return CheckoutResult(error = err)
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Covers I/O failures, timeouts and malformed URLs alike, so this method never throws.
            return CheckoutResult(error = "Network error. Check your connection and try again.")
        }
    }

    /**
     * Read the current status of an order via `GET /api/checkout/<ref>`. Runs the blocking HTTP work
     * inline — call from a background thread. Never throws: on any failure returns an [OrderState]
     * with only [OrderState.ref] set and [OrderState.reachable] == false.
     */
    fun orderStatus(ref: String): OrderState {
        val r = ref.trim()
        // The untrimmed input is echoed back when it is blank.
        if (r.isBlank()) return OrderState(ref = ref, reachable = false)
        try {
            val conn = URL("$BASE_URL/api/checkout/$r").openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            // Order status reads get a longer deadline than the other requests.
            conn.readTimeout = STATUS_READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "Welrimex")
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Non-200 and network failure give the same result (only ref, reachable false), so
                // callers cannot tell them apart.
                if (conn.responseCode != 200) {
                    return OrderState(ref = r, reachable = false)
                }
                val text = conn.inputStream.reader(Charsets.UTF_8).readText()
                // A malformed body throws here and is caught below as a failure.
                val resp = JSONObject(text)
                return OrderState(
                    ref = resp.optString("ref", r),
                    network = resp.optString("network").takeIf { it.isNotBlank() },
                    type = resp.optString("type").takeIf { it.isNotBlank() },
                    recipient = resp.optString("recipient").takeIf { it.isNotBlank() },
                    retailNgn = if (resp.has("retailNgn")) resp.optInt("retailNgn") else null,
                    status = resp.optString("status").takeIf { it.isNotBlank() },
                    paymentStatus = resp.optString("paymentStatus").takeIf { it.isNotBlank() },
                    createdAt = if (resp.has("createdAt")) resp.optLong("createdAt") else null,
                    reachable = true,
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            return OrderState(ref = r, reachable = false)
        }
    }

    /**
     * Per-install device identifier: lowercase hex SHA-256 of `welrimex:` + ANDROID_ID (or
     * `unknown` when the id is unavailable or blank).
     */
    fun deviceHash(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) {
            null
        }
        // Every device without a readable ANDROID_ID hashes the same "welrimex:unknown" input, so
        // they all share one value.
        val raw = androidId.orEmpty().ifBlank { "unknown" }
        val bytes = MessageDigest.getInstance("SHA-256").digest("welrimex:$raw".toByteArray(Charsets.UTF_8))
        // Each byte formats as two hex digits, with negative bytes as unsigned (-1 becomes "ff"),
        // so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Fetch this device's order history via `GET /api/orders` — authed by the stored entitlement
     * token when present, else by `?email=`. Returns [] on any failure or when neither credential is
     * available. Runs the blocking HTTP work inline — call from a background thread.
     */
    fun fetchHistory(context: Context): List<OrderState> {
        val email = savedEmail(context)
        val token = Entitlement.bearerToken(context)
        if (token == null && email == null) return emptyList()
        // The token takes precedence. When one is present, the email is not sent at all.
        val query = if (token == null && email != null) {
            "?email=" + URLEncoder.encode(email, "UTF-8")
        } else {
            ""
        }
        try {
            val conn = URL("$BASE_URL/api/orders$query").openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "Welrimex")
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("X-Entitlement-Token", token)
            try {
                // A non-200 response looks the same as having no history.
                if (conn.responseCode != 200) return emptyList()
                val text = conn.inputStream.reader(Charsets.UTF_8).readText()
                val arr = JSONArray(text)
                val out = ArrayList<OrderState>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val ref = o.optString("ref")
                    // Orders without a ref are skipped, so every returned entry has a non-blank
                    // ref.
                    if (ref.isBlank()) continue
                    out.add(
                        OrderState(
                            ref = ref,
                            network = o.optString("network").takeIf { it.isNotBlank() },
                            type = o.optString("type").takeIf { it.isNotBlank() },
                            recipient = o.optString("recipient").takeIf { it.isNotBlank() },
                            retailNgn = if (o.has("retailNgn")) o.optInt("retailNgn") else null,
                            status = o.optString("status").takeIf { it.isNotBlank() },
                            paymentStatus = o.optString("paymentStatus").takeIf { it.isNotBlank() },
                            createdAt = if (o.has("createdAt")) o.optLong("createdAt") else null,
                            reachable = true,
                        ),
                    )
                }
                return out
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    /**
     * Normalize a Nigerian MSISDN to the 11-digit `0XXXXXXXXXX` form. Strips everything but digits
     * and '+', drops a leading '+'; folds `234XXXXXXXXXX` (13 digits) to `0XXXXXXXXXX`. Accepts 10 or
     * 11 digit forms (a 10-digit number gets a leading 0 if it looks like a Nigerian mobile prefix).
     * Returns null if the result isn't a plausible 11-digit Nigerian mobile number.
     */
    fun normalizeMsisdn(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Keep only digits and '+' (drop spaces, dashes, parens, dots); a leading '+' is dropped below.
        val sb = StringBuilder()
        for (c in raw) {
            if (c.isDigit() || c == '+') sb.append(c)
        }
        var digits = sb.toString()
        if (digits.startsWith("+")) digits = digits.drop(1)
        // 234XXXXXXXXXX → 0XXXXXXXXXX
        if (digits.startsWith("234") && digits.length == 13) {
            digits = "0" + digits.substring(3)
        }
        // 10-digit (no leading zero) Nigerian mobile, e.g. 8012345678 → 08012345678
        if (digits.length == 10 && digits.first() in '7'..'9') {
            digits = "0$digits"
        }
        // Must now be exactly 11 digits starting with 0 and a valid Nigerian mobile prefix (070/080/
        // 081/090/091 … i.e. second digit 7-9).
        if (digits.length != 11) return null
        if (!digits.startsWith("0")) return null
        val second = digits[1]
        // This admits prefixes 07x, 08x and 09x. Something like "06012345678" returns null.
        if (second !in '7'..'9') return null
        return digits
    }

    /** Minimal client-side email shape check. Null/blank → false (callers decide optionality). */
    @Suppress("RegExpSimplifiable")
    fun isValidEmail(email: String?): Boolean {
        val e = email?.trim() ?: return false
        if (e.length !in 5..254) return false
        return EMAIL_RE.matches(e)
    }

    /**
     * Requires exactly one '@', no whitespace, and at least one dot with text on both sides after
     * the '@'.
     */
    private val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun savedEmail(context: Context): String? {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, null)
        // The stored value is re-checked on read, so anything invalid in preferences reads back as
        // null.
        return if (v != null && isValidEmail(v)) v else null
    }

    fun saveEmail(context: Context, email: String) {
        // Invalid input is ignored silently and leaves any earlier saved email in place.
        if (!isValidEmail(email)) return
        // The email is stored trimmed, so the saved value matches what isValidEmail checked.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email.trim()).apply()
    }

    /**
     * Best-effort read of the device's own number. Returns null when the READ_PHONE_STATE runtime
     * permission is not granted, or when no active subscription exposes a number that normalizes
     * to a valid Nigerian mobile number.
     */
    @Suppress("MissingPermission")
    fun selfNumber(context: Context): String? {
        val granted = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        // Without the permission the method returns before touching SubscriptionManager.
        if (!granted) return null
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                ?: return null
            val subs = sm.activeSubscriptionInfoList ?: return null
            // The first subscription, in list order, whose number normalizes wins. Blank or
            // non-Nigerian numbers are skipped.
            subs.asSequence()
                .mapNotNull { it.number?.takeIf { n -> n.isNotBlank() } }
                .mapNotNull { normalizeMsisdn(it) }
                .firstOrNull()
        } catch (_: Throwable) {
            // Any failure while reading subscriptions, such as a SecurityException, yields null.
            null
        }
    }
}
