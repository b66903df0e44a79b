package com.welrimex.app.earn

import android.content.Context
import com.welrimex.app.entitlement.Entitlement
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kotlin client for the server's Earn ledger + referrals.
 *
 *  GET  /api/earn/referral/me       → { code, link, availableNgn, heldNgn, qualifiedCount, pendingCount }
 *  GET  /api/earn/balance           → { availableNgn, redeemCatalog }
 *  POST /api/earn/referral/claim    body { code } → { ok, trialSkus } or { error }
 *  POST /api/earn/redeem            body { sku }  → { ok } or { error }
 *
 * Every request carries the entitlement ID from [Entitlement.bearerToken] as `X-Entitlement-Token`.
 * Any failure degrades to status 0 / null JSON, which the callers surface as a friendly error rather
 * than a crash.
 *
 * BLOCKING network I/O — call from a background thread.
 */
object EarnApi {

    private const val BASE_URL = "https://earn-service.example"
    private const val TIMEOUT_MS = 8000

    data class RedeemSku(val id: String, val label: String, val earnPriceNgn: Int)

    /** Fail-closed summary: any failed load → [error] set, numbers 0. */
    data class Summary(
        val code: String = "",
        val link: String = "",
        val availableNgn: Int = 0,
        val heldNgn: Int = 0,
        val qualifiedCount: Int = 0,
        val pendingCount: Int = 0,
        val redeemCatalog: List<RedeemSku> = emptyList(),
        /** Non-null when the call failed (e.g. 401 / offline) — UI shows a friendly state. */
        val error: String? = null,
    ) { val ok: Boolean get() = error == null }

    data class ActionResult(val ok: Boolean, val error: String? = null, val message: String? = null)

    /**
     * Status 0 means the request wasn't sent or failed before any HTTP status was read.
     */
    private data class Resp(val status: Int, val json: JSONObject?)

    /** A redeemable SKU's cost + the user's current spendable balance. */
    data class RedeemInfo(val availableNgn: Int, val earnPriceNgn: Int)

    private const val BAL_TTL_MS = 15_000L

    // Cached balance fetch: (fetch time, balance JSON or null on failure).
    @Volatile
    private var balCache: Pair<Long, JSONObject?>? = null

    /**
     * The raw `/api/earn/balance` JSON, cached up to [BAL_TTL_MS]. A non-200 / network error
     * yields null, which is cached as well. [redeem] clears the cache after a successful spend.
     */
    private fun cachedBalance(context: Context): JSONObject? {
        val now = System.currentTimeMillis()
        val hit = balCache
        // A cached null (failed fetch) is also reused until the TTL runs out, so for up to 15 s a
        // failure keeps returning null without a new request.
        if (hit != null && now - hit.first < BAL_TTL_MS) return hit.second
        val resp = call(context, "GET", "/api/earn/balance")
        val json = if (resp.status == 200) resp.json else null
        // The timestamp is taken before the request, so slow calls shorten the cache life. A fetch
        // that takes 8 s (the read timeout) stays cached for only about 7 s more.
        balCache = now to json
        return json
    }

    /**
     * The redeemability primitive: the user's current spendable balance + the SKU's cost, or null if
     * the balance/catalog couldn't be read or the SKU isn't in it. Reads the cached balance.
     */
    fun redeemability(context: Context, sku: String): RedeemInfo? {
        val json = cachedBalance(context) ?: return null
        val available = json.optInt("availableNgn")
        // Without a catalog the SKU's price can't be known, so null is returned even when the
        // balance itself was read.
        val catalog = json.optJSONArray("redeemCatalog") ?: return null
        for (i in 0 until catalog.length()) {
            val item = catalog.optJSONObject(i) ?: continue
            if (item.optString("id") == sku) {
                val price = item.optInt("earnPriceNgn")
                // price<=0 is not a meaningful cost — treat as unknown.
                return if (price > 0) RedeemInfo(available, price) else null
            }
        }
        return null // SKU not in catalog → unknown
    }

    /**
     * Single HTTP helper. Fail-closed: any network/encoding error → status 0, null JSON. The call
     * carries [Entitlement.bearerToken] as the `X-Entitlement-Token` header; with no token yet the
     * request is not sent at all.
     */
    private fun call(context: Context, method: String, path: String, body: JSONObject? = null): Resp {
        val token = Entitlement.bearerToken(context)
            ?: return Resp(0, null) // no token yet → fail closed
        return try {
            val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Entitlement-Token", token)
                if (body != null) {
                    // Output is enabled only when there is a body, so GET requests send no body.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (body != null) {
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // Non-2xx replies read the error stream so the server's `{ error }` text can reach
                // callers. Either stream may be null, which gives null text.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }
                // An empty or non-JSON body would make JSONObject throw. It becomes null JSON
                // here, while the status code is kept.
                val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
                Resp(status, json)
            } finally {
                // Runs after the body has been read, on both success and failure paths.
                conn.disconnect()
            }
        } catch (e: Throwable) {
            // Any exception, including timeouts and a bad URL, collapses to status 0, the same as
            // having no token.
            Resp(0, null)
        }
    }

    /** GET /api/earn/referral/me + balance's redeemCatalog → the screen's whole view-model. */
    fun summary(context: Context): Summary {
        val me = call(context, "GET", "/api/earn/referral/me")
        if (me.status != 200 || me.json == null) {
            return Summary(error = me.json?.optString("error")?.ifBlank { null } ?: "Couldn't load Earn")
        }
        // The redeem catalog comes from the balance endpoint.
        val bal = call(context, "GET", "/api/earn/balance")
        // A failed balance call only empties the catalog. The summary still counts as ok because
        // only the referral call decides [Summary.error].
        val catalog = bal.json?.optJSONArray("redeemCatalog")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // Entries with a blank id are dropped. A missing label falls back to the id, and a
                // missing price reads as 0.
                if (id.isBlank()) null else RedeemSku(id, o.optString("label", id), o.optInt("earnPriceNgn"))
            }
        }.orEmpty()

        return Summary(
            code = me.json.optString("code"),
            link = me.json.optString("link"),
            availableNgn = me.json.optInt("availableNgn"),
            heldNgn = me.json.optInt("heldNgn"),
            qualifiedCount = me.json.optInt("qualifiedCount"),
            pendingCount = me.json.optInt("pendingCount"),
            redeemCatalog = catalog,
        )
    }

    /** POST /api/earn/referral/claim — claim a friend's referral code. */
    fun claim(context: Context, code: String): ActionResult {
        val r = call(context, "POST", "/api/earn/referral/claim", JSONObject().put("code", code.trim()))
        // Success needs both a 2xx status and `ok: true`. A 200 without `ok` is treated as a
        // failure.
        if (r.status in 200..299 && r.json?.optBoolean("ok") == true) {
            // The trial SKU count only changes the message text; the SKUs themselves aren't used
            // here.
            val trial = r.json.optJSONArray("trialSkus")?.length() ?: 0
            val msg = if (trial > 0) "Code applied — trial unlocked 🎉" else "Code applied"
            return ActionResult(ok = true, message = msg)
        }
        return ActionResult(ok = false, error = r.json?.optString("error")?.ifBlank { null } ?: "Couldn't apply that code")
    }

    /** POST /api/earn/redeem — spend Earnings on a redeemable SKU. */
    fun redeem(context: Context, sku: String): ActionResult {
        val r = call(context, "POST", "/api/earn/redeem", JSONObject().put("sku", sku))
        if (r.status in 200..299 && r.json?.optBoolean("ok") == true) {
            // A redeem spent balance — drop the cached balance so the next read is fresh.
            balCache = null
            return ActionResult(ok = true, message = "Unlocked with your earnings 🎉")
        }
        return ActionResult(ok = false, error = r.json?.optString("error")?.ifBlank { null } ?: "Couldn't redeem")
    }
}
