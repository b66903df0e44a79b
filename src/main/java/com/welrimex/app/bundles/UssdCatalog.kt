/*
 * Supplies USSD quick codes and multi-step recipes, taken from a server endpoint when possible and
 * otherwise from the lists built into this object. fetch and fetchRecipes follow the same path: an
 * HTTP GET with 8000 ms connect and read timeouts, a check for a 200 response,
 * SignedPayload.verifyAndExtract on the body, parsing the result as a JSON array, and filtering
 * out unusable entries. If any step fails or nothing survives the filter, the bundled list is
 * returned. No state is kept between calls, so each call goes to the network again and blocks its
 * thread until it gets a response or a timeout.
 */
package com.welrimex.app.bundles

import com.welrimex.app.net.SignedPayload
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * USSD quick-code catalog for the Nigerian networks.
 *
 * A hardcoded list ships as the offline fallback; [fetch] and [fetchRecipes] try to load a signed,
 * refreshed list from the server and fall back to the bundled lists on any failure.
 */
object UssdCatalog {

    /**
     * Both endpoints are built by appending a path to this base, so changing it moves fetch and
     * fetchRecipes together.
     */
    private const val BASE_URL = "https://catalog.example"

    /** Offline/fallback catalog. */
    val defaults: List<UssdCode> = listOf(
        // My number & device.
        UssdCode("My number & device", "Your number — MTN", "*663#"),
        UssdCode("My number & device", "Your number — Airtel", "*121*9#"),
        UssdCode("My number & device", "Your number — Glo", "*135*8#"),
        UssdCode("My number & device", "Your number — 9mobile", "*248#"),
        UssdCode("My number & device", "Show IMEI / device info", "*#06#"),

        // NIN / SIM registration.
        UssdCode("NIN & SIM", "NIN–SIM verification (all networks)", "*996#"),
        UssdCode("NIN & SIM", "Retrieve your NIN (NIMC)", "*346#", "Charges may apply"),

        // Balances.
        UssdCode("Balance", "Airtime balance (all networks)", "*310#"),
        UssdCode("Balance", "Data balance (all networks)", "*323#"),

        // Buy & borrow.
        UssdCode("Buy & borrow", "Buy data with airtime", "*312#"),
        UssdCode("Buy & borrow", "Borrow airtime / data", "*303#"),
        UssdCode("Buy & borrow", "Recharge (enter voucher PIN)", "*311#"),
        UssdCode("Buy & borrow", "Share / transfer airtime", "*321#"),

        // Manage.
        UssdCode("Manage", "Stop a service / subscription", "*305#"),
        UssdCode("Manage", "Network help desk", "*300#"),
    )

    /**
     * Fetch the refreshed catalog from the server. Returns [defaults] on any failure (timeout, non-200,
     * signature mismatch, empty result).
     */
    fun fetch(): List<UssdCode> = try {
        // The cast and openConnection sit inside the outer try, so a malformed URL or a connection
        // failure ends in the catch below and yields defaults.
        val conn = (URL("$BASE_URL/api/ussd").openConnection() as HttpURLConnection).apply {
            // HttpURLConnection takes both timeouts in milliseconds, so each phase waits at most 8
            // seconds before throwing into the outer catch.
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "Welrimex")
        }
        // The inner try exists only so that disconnect runs on every exit, including the early
        // fallback returns and the exceptions thrown while parsing.
        try {
            // Reading responseCode is what actually sends the request, so network errors surface
            // here as exceptions rather than as a non-200 code.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) defaults else {
                val body = conn.inputStream.bufferedReader().readText()
                // A null from verification is treated like any other failure: the server text is
                // discarded and the bundled list is used.
                val json = SignedPayload.verifyAndExtract(body) ?: return defaults
                val arr = JSONArray(json)
                val out = ArrayList<UssdCode>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on any element that is not an object, which sends the
                    // whole call to the catch, so one bad element replaces the entire server list
                    // with defaults.
                    val o = arr.getJSONObject(i)
                    val label = o.optString("label")
                    val code = o.optString("code")
                    // Entries without a usable label or dial code are skipped one by one rather
                    // than failing the whole list.
                    if (label.isBlank() || code.isBlank()) continue
                    // The "Other" default applies only when the key is absent; a present but empty
                    // category stays empty.
                    val category = o.optString("category", "Other")
                    // optString with no default gives an empty string for a missing note, which
                    // matches the UssdCode default.
                    val note = o.optString("note")
                    out.add(UssdCode(category = category, label = label, code = code, note = note))
                }
                // If every element was skipped, for example an array of two objects that both have
                // blank codes, the caller gets defaults instead of an empty list.
                out.ifEmpty { defaults }
            }
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        // Any exception, whether IO, JSON parsing or a failed cast, collapses to the bundled list,
        // so callers never see an error from this method.
        defaults
    }

    /**
     * Returns server recipes with blank, duplicate and step-less entries removed, or
     * defaultRecipes on any failure or an empty result.
     */
    fun fetchRecipes(): List<UssdRecipe> {
        try {
            val url = URL("$BASE_URL/api/ussd/recipes")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Welrimex")
            // Unlike fetch, this request also sends an Accept header for JSON; the rest of the
            // setup matches.
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Any status other than 200, including redirects and 204, returns the bundled
                // recipes without reading the body.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return defaultRecipes
                val body = conn.inputStream.bufferedReader().readText()
                val json = SignedPayload.verifyAndExtract(body) ?: return defaultRecipes
                val arr = org.json.JSONArray(json)
                // The capacity is only a sizing hint; out may end up shorter after filtering.
                val out = ArrayList<UssdRecipe>(arr.length())
                // Tracks ids already accepted so that the first recipe with a given id wins and
                // later ones are dropped.
                val seenIds = HashSet<String>()
                for (i in 0 until arr.length()) {
                    // Unlike fetch, an element that is not an object is skipped instead of
                    // aborting the whole parse.
                    val obj = arr.optJSONObject(i) ?: continue
                    val r = UssdRecipe.fromJson(obj)
                    // This check runs before the seenIds check, so a blank id is never recorded
                    // and cannot block a later entry.
                    if (r.id.isBlank() || r.label.isBlank()) continue
                    // HashSet.add returns false for an id already present; with elements whose ids
                    // are "a", "b", "a", only the first "a" and the "b" reach the tier check.
                    if (!seenIds.add(r.id)) continue
                    // Drop malformed sequences (empty steps) unless TIER3 (pure sequence).
                    if (r.tier == UssdTier.TIER3 || r.steps.isNotEmpty()) out.add(r)
                }
                // An array whose entries are all filtered out gives the same result as a failed
                // request: defaultRecipes.
                return out.ifEmpty { defaultRecipes }
            } finally {
                // The connection is released here even when the return above has already chosen
                // its value.
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Exceptions from fromJson or from JSON parsing also land here, so one recipe that
            // throws discards the whole server list, not just that entry.
            return defaultRecipes
        }
    }

    /** Bundled offline floor + anchor for the sequence ids referenced by baked macros. */
    val defaultRecipes: List<UssdRecipe> = listOf(
        // --- Tier 1: read-only checks with response parsing ---
        UssdRecipe(
            id = "mtn_data_balance", network = "mtn", category = "Balance",
            tier = UssdTier.TIER1, label = "MTN data balance",
            description = "Remaining MTN data",
            steps = listOf(UssdStep(
                code = "*323*4#",
                label = "Data balance",
                matcher = ResponseMatcher(listOf("data", "mb", "gb", "balance"), "([\\d.,]+\\s?(?:MB|GB))"),
                extractLabel = "data_balance",
            )),
        ),
        UssdRecipe(
            id = "mtn_airtime_balance", network = "mtn", category = "Balance",
            tier = UssdTier.TIER1, label = "MTN airtime balance",
            description = "Airtime credit",
            steps = listOf(UssdStep(
                code = "*310#",
                label = "Airtime balance",
                matcher = ResponseMatcher(listOf("balance", "credit", "n", "₦")),
                extractLabel = "airtime_balance",
            )),
        ),
        UssdRecipe(
            id = "mtn_own_number", network = "mtn", category = "My number & device",
            tier = UssdTier.TIER1, label = "MTN — your number",
            description = "Your MTN number",
            steps = listOf(UssdStep(
                code = "*123*1*1#",
                label = "Your number",
                matcher = ResponseMatcher(regex = "(0\\d{10}|\\+?234\\d{10})"),
                extractLabel = "own_number",
            )),
        ),
        UssdRecipe(
            id = "airtel_data_balance", network = "airtel", category = "Balance",
            tier = UssdTier.TIER1, label = "Airtel data balance",
            description = "",
            steps = listOf(UssdStep(
                code = "*140#",
                label = "Data balance",
                matcher = ResponseMatcher(listOf("data", "mb", "gb")),
                extractLabel = "data_balance",
            )),
        ),
        UssdRecipe(
            id = "airtel_own_number", network = "airtel", category = "My number & device",
            tier = UssdTier.TIER1, label = "Airtel — your number",
            description = "",
            steps = listOf(UssdStep(
                code = "*121*9#",
                label = "Your number",
                matcher = ResponseMatcher(regex = "(0\\d{10})"),
                extractLabel = "own_number",
            )),
        ),
        UssdRecipe(
            id = "glo_data_balance", network = "glo", category = "Balance",
            tier = UssdTier.TIER1, label = "Glo data balance",
            description = "",
            steps = listOf(UssdStep(
                code = "*127*0#",
                label = "Data balance",
                matcher = ResponseMatcher(listOf("data", "mb", "gb")),
                extractLabel = "data_balance",
            )),
        ),
        UssdRecipe(
            id = "glo_own_number", network = "glo", category = "My number & device",
            tier = UssdTier.TIER1, label = "Glo — your number",
            description = "",
            steps = listOf(UssdStep(
                code = "*135*8#",
                label = "Your number",
                matcher = ResponseMatcher(regex = "(0\\d{10})"),
                extractLabel = "own_number",
            )),
        ),
        UssdRecipe(
            id = "9mobile_data_balance", network = "9mobile", category = "Balance",
            tier = UssdTier.TIER1, label = "9mobile data balance",
            description = "",
            steps = listOf(UssdStep(
                code = "*228#",
                label = "Data balance",
                matcher = ResponseMatcher(listOf("data", "mb", "gb")),
                extractLabel = "data_balance",
            )),
        ),

        // --- Tier 2: assisted dial ---
        UssdRecipe(
            id = "mtn_borrow_airtime", network = "mtn", category = "Buy & borrow",
            tier = UssdTier.TIER2, label = "Borrow airtime (XtraTime)",
            description = "Borrow MTN airtime now; repaid from your next recharge.",
            steps = listOf(UssdStep("*606#", "Borrow airtime",
                matcher = ResponseMatcher(listOf("success", "approved", "borrow", "xtra", "received")))),
            moneyAffecting = true,
        ),
        UssdRecipe(
            id = "airtel_borrow_airtime", network = "airtel", category = "Buy & borrow",
            tier = UssdTier.TIER2, label = "Borrow airtime",
            description = "Borrow Airtel credit; repaid from your next recharge.",
            steps = listOf(UssdStep("*500#", "Borrow airtime",
                matcher = ResponseMatcher(listOf("success", "approved", "borrow")))),
            moneyAffecting = true,
        ),
        UssdRecipe(
            id = "mtn_stop_subscription", network = "mtn", category = "Manage",
            tier = UssdTier.TIER2, label = "Stop a subscription / auto-renew",
            description = "Opens your MTN subscriptions. Pick which to stop in the dialer (the list is personal to you).",
            steps = listOf(UssdStep("*123#", "Subscriptions menu",
                matcher = ResponseMatcher(listOf("subscription", "service", "renew", "offer")))),
            moneyAffecting = true,
        ),
        UssdRecipe(
            id = "mtn_share_airtime", network = "mtn", category = "Buy & borrow",
            tier = UssdTier.TIER2, label = "Share airtime",
            description = "Transfer airtime to another number (needs your transfer PIN).",
            steps = listOf(UssdStep("*321#", "Share airtime")),
            redLine = "pin",
            moneyAffecting = true,
        ),

        // --- Tier 3: multi-step sequence macros ---
        UssdRecipe(
            id = "macro_check_everything_mtn", network = "mtn", category = "Quick checks",
            tier = UssdTier.TIER3, label = "Check everything (MTN)",
            description = "Run data, airtime and your number in one tap.",
            macro = listOf("mtn_data_balance", "mtn_airtime_balance", "mtn_own_number"),
        ),
        UssdRecipe(
            id = "macro_check_everything_airtel", network = "airtel", category = "Quick checks",
            tier = UssdTier.TIER3, label = "Check everything (Airtel)",
            description = "Run data and your number in one tap.",
            macro = listOf("airtel_data_balance", "airtel_own_number"),
        ),
        UssdRecipe(
            id = "macro_check_everything_glo", network = "glo", category = "Quick checks",
            tier = UssdTier.TIER3, label = "Check everything (Glo)",
            description = "Run data and your number in one tap.",
            macro = listOf("glo_data_balance", "glo_own_number"),
        ),
    )
}
