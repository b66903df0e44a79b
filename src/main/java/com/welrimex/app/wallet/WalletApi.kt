/*
 * Wraps the wallet HTTP endpoints in blocking calls that catch exceptions around the network work
 * and return a failure value instead. Each public method builds its JSON body, opens a connection
 * through open(), writes with writeBody(), reads with readText() or the input stream, and
 * disconnects in a finally block. The three spend-style calls (spend, autotopup, sponsoredSpend)
 * share post(), which maps the reply into SpendResult and falls back to errorFor() messages keyed
 * by HTTP status. The balance read is accepted only when its signed payload verifies and names
 * this device.
 */
package com.welrimex.app.wallet

import android.content.Context
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.net.SignedPayload
import com.welrimex.app.payments.BuyApi
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the wallet endpoints: balance, funding, spend, auto-top-up rules and
 * sponsored plans.
 *
 * Network is executed off the main thread by callers. Calls that need the
 * user's entitlement send it in the X-Entitlement-Token header.
 */
object WalletApi {
    /**
     * All paths in open() are appended directly to this base, so each path must start with a
     * slash.
     */
    private const val BASE_URL = "https://wallet-api.example"
    /**
     * Used as the connect timeout for every call and as the read timeout unless a caller passes a
     * longer one.
     */
    private const val TIMEOUT_MS = 8000
    /** Longer read timeout for spend and funding-verify calls. */
    private const val SPEND_READ_TIMEOUT_MS = 25000

    /** One active sponsored-plan balance. */
    data class SponsoredCap(
        val id: String,
        val campaignId: String,
        val tag: String,
        val kind: String,
        val capKobo: Long,
        val spentKobo: Long,
        val remainingKobo: Long,
    )

    /** Balance read: own wallet + sponsored caps. */
    data class Balance(val balanceKobo: Long, val sponsored: List<SponsoredCap>)

    /** Result of starting a funding checkout: a ref and checkout URL, or an error message. */
    data class FundStart(val ref: String? = null, val authorizationUrl: String? = null, val error: String? = null) {
        /**
         * Both fields must be non-blank, so a 2xx reply with a URL but a blank ref still gives ok
         * false, with error left null.
         */
        val ok get() = !ref.isNullOrBlank() && !authorizationUrl.isNullOrBlank()
    }

    /**
     * httpCode is 0 when an exception was caught and 401 when no entitlement token was available,
     * so neither of those means the server was reached.
     */
    data class SpendResult(
        val ok: Boolean,
        val httpCode: Int,
        val ref: String? = null,
        val status: String? = null,
        val delivered: Boolean = false,
        val balanceAfterKobo: Long? = null,
        val error: String? = null,
        val reason: String? = null,
    )

    /** The saved auto-top-up rule. */
    data class Rule(
        val enabled: Boolean,
        val network: String,
        val type: String,
        val packageCode: String?,
        val amountNgn: Int?,
        val recipient: String,
        val thresholdMb: Int,
        val cooldownMin: Int,
        val lastFiredAt: Long?,
    )

    /**
     * rule is null both when the server has no rule and when the read failed; walletPro is then
     * false as well.
     */
    data class RuleState(val rule: Rule?, val walletPro: Boolean)

    /** New client idempotency key per purchase intent. */
    fun newIdemKey(): String = "w" + java.util.UUID.randomUUID().toString().replace("-", "")

    /**
     * Only POST and PUT get doOutput and a JSON Content-Type, so a GET never opens an output
     * stream; the token header is added only when one is passed.
     */
    private fun open(path: String, method: String, readTimeout: Int = TIMEOUT_MS, token: String? = null): HttpURLConnection {
        val conn = URL(BASE_URL + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (method == "POST" || method == "PUT") conn.doOutput = true
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = readTimeout
        conn.setRequestProperty("User-Agent", "Welrimex")
        conn.setRequestProperty("Accept", "application/json")
        if (method == "POST" || method == "PUT") conn.setRequestProperty("Content-Type", "application/json")
        if (token != null) conn.setRequestProperty("X-Entitlement-Token", token)
        return conn
    }

    /**
     * Closing the stream via use sends the body; responseCode must be read after this, not before.
     */
    private fun writeBody(conn: HttpURLConnection, json: String) {
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * For a non-2xx code the error stream may be null, which becomes an empty string; callers wrap
     * the JSON parse in runCatching so that case yields null.
     */
    private fun readText(conn: HttpURLConnection): String =
        (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()

    /** Signed {balanceKobo} — the buyer's own wallet balance, checked against this device. */
    fun balance(context: Context): Balance? {
        // Without a token no request is made and the caller simply sees null.
        val token = Entitlement.bearerToken(context) ?: return null
        return try {
            val conn = open("/api/wallet/balance", "GET", token = token)
            try {
                // Any status other than exactly 200 (including other 2xx codes) is treated as no
                // balance.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                // A payload whose signature fails to verify gives null, so an unsigned or altered
                // balance is never shown.
                val payload = SignedPayload.verifyAndExtract(body) ?: return null
                val obj = JSONObject(payload)
                // The signed sub must equal this device's hash, compared case-insensitively; a
                // payload issued for another device gives null.
                if (!obj.optString("sub").equals(BuyApi.deviceHash(context), ignoreCase = true)) return null
                val caps = mutableListOf<SponsoredCap>()
                val arr = obj.optJSONArray("sponsored") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let {
                        // This reply is read only for campaignId, tag, kind and remainingKobo, so
                        // id repeats campaignId and cap and spent are set to 0; sponsoredCaps()
                        // reads the full figures.
                        caps.add(SponsoredCap(it.optString("campaignId"), it.optString("campaignId"),
                            it.optString("tag").ifBlank { "Sponsored" }, it.optString("kind").ifBlank { "sponsor" },
                            0L, 0L, it.optLong("remainingKobo")))
                    }
                }
                // A missing balanceKobo reads as 0.
                Balance(obj.optLong("balanceKobo"), caps)
            } finally { conn.disconnect() }
        } catch (e: Exception) { null }
    }

    /** Start a checkout for `amountNgn` naira into the wallet. */
    fun fundCheckout(context: Context, amountNgn: Int, email: String?): FundStart {
        return try {
            val body = JSONObject().apply {
                put("deviceHash", BuyApi.deviceHash(context))
                put("amountNgn", amountNgn)
                // Email is trimmed and sent only when non-blank; the request carries no
                // entitlement token.
                if (!email.isNullOrBlank()) put("email", email.trim())
            }.toString()
            val conn = open("/api/wallet/fund/checkout", "POST")
            try {
                writeBody(conn, body)
                val json = runCatching { JSONObject(readText(conn)) }.getOrNull()
                val code = conn.responseCode
                val auth = json?.optString("authorizationUrl")
                // Success needs a 2xx code, a parsable body and a non-blank authorizationUrl;
                // otherwise the server's error text is used, or a generic message when it is blank
                // or absent.
                if (code in 200..299 && json != null && !auth.isNullOrBlank()) {
                    FundStart(ref = json.optString("ref").takeIf { it.isNotBlank() },
                        authorizationUrl = json.optString("authorizationUrl"))
                } else FundStart(error = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Couldn't start funding. Try again.")
            } finally { conn.disconnect() }
        } catch (e: Exception) { FundStart(error = "Network error. Check your connection and try again.") }
    }

    /**
     * Confirm a funding by ref. Returns the server's status string, or
     * "unknown" on error or an empty status.
     */
    fun fundVerify(ref: String): String {
        return try {
            // Uses the longer spend read timeout since the server may be checking the payment
            // before it answers.
            val conn = open("/api/wallet/fund/verify", "POST", readTimeout = SPEND_READ_TIMEOUT_MS)
            try {
                writeBody(conn, JSONObject().put("ref", ref).toString())
                val json = runCatching { JSONObject(readText(conn)) }.getOrNull()
                // A blank or missing status, or an unparsable body, becomes "unknown", the same
                // value returned on an exception.
                json?.optString("status")?.ifBlank { null } ?: "unknown"
            } finally { conn.disconnect() }
        } catch (e: Exception) { "unknown" }
    }

    /** SPEND: deliver airtime/data charged to the buyer's own wallet. */
    fun spend(context: Context, network: String, type: String,
              recipient: String, packageCode: String?, amountNgn: Int?, idemKey: String): SpendResult {
        // A missing token is reported as a 401 without any request.
        val token = Entitlement.bearerToken(context)
            ?: return SpendResult(ok = false, httpCode = 401, error = "Open the app and try again.")
        val body = JSONObject().apply {
            put("network", network); put("type", type); put("recipient", recipient); put("idemKey", idemKey)
            // packageCode is sent only for data and amount only for airtime; a null value for
            // either leaves the key out, and any other type sends neither.
            if (type == "data") put("packageCode", packageCode)
            if (type == "airtime") put("amount", amountNgn)
        }
        return post("/api/wallet/spend", token, body)
    }

    /** Ask the server to fire the saved auto-top-up rule, using the user's entitlement token. */
    fun autotopup(context: Context, idemKey: String): SpendResult {
        val token = Entitlement.bearerToken(context)
            ?: return SpendResult(ok = false, httpCode = 401, error = "no token")
        // Only the idempotency key is sent; the network, package and recipient come from the rule
        // saved on the server.
        val body = JSONObject().put("idemKey", idemKey)
        return post("/api/wallet/autotopup", token, body)
    }

    /** Read the saved rule + whether Wallet Pro is active. */
    fun getRule(context: Context): RuleState {
        val token = Entitlement.bearerToken(context) ?: return RuleState(null, false)
        return try {
            val conn = open("/api/wallet/rule", "GET", token = token)
            try {
                // Any status other than 200, like a parse failure, reads as no rule and no Wallet
                // Pro.
                if (conn.responseCode != 200) return RuleState(null, false)
                val o = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                val r = o.optJSONObject("rule")
                RuleState(if (r == null) null else parseRule(r), o.optBoolean("walletPro", false))
            } finally { conn.disconnect() }
        } catch (e: Exception) { RuleState(null, false) }
    }

    /**
     * Save the auto-top-up rule (parameters, threshold, cooldown, on/off).
     * A 402 response means Wallet Pro is required.
     */
    fun setRule(context: Context, enabled: Boolean, network: String, type: String,
                packageCode: String?, amountNgn: Int?, recipient: String,
                thresholdMb: Int, cooldownMin: Int): SpendResult {
        val token = Entitlement.bearerToken(context)
            ?: return SpendResult(ok = false, httpCode = 401, error = "Open the app and try again.")
        return try {
            // PUT replaces the whole saved rule, so every field is sent on each save, not just the
            // changed ones.
            val conn = open("/api/wallet/rule", "PUT", token = token)
            try {
                val body = JSONObject().apply {
                    put("enabled", enabled); put("network", network); put("type", type)
                    if (type == "data") put("packageCode", packageCode)
                    if (type == "airtime") put("amount", amountNgn)
                    put("recipient", recipient); put("thresholdMb", thresholdMb); put("cooldownMin", cooldownMin)
                }.toString()
                writeBody(conn, body)
                val code = conn.responseCode
                val o = runCatching { JSONObject(readText(conn)) }.getOrNull()
                // A 2xx alone is not enough; the body must also carry ok true.
                if (code in 200..299 && o != null && o.optBoolean("ok", false)) SpendResult(ok = true, httpCode = code)
                else SpendResult(ok = false, httpCode = code, error = o?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: if (code == 402) "Wallet Pro is required for auto top-up." else "Couldn't save the rule.")
            } finally { conn.disconnect() }
        } catch (e: Exception) { SpendResult(ok = false, httpCode = 0, error = "Network error. Try again.") }
    }

    /** The buyer's sponsored plans (id, campaign, tag, cap, spent, remaining). */
    fun sponsoredCaps(context: Context): List<SponsoredCap> {
        val token = Entitlement.bearerToken(context) ?: return emptyList()
        return try {
            val conn = open("/api/wallet/sponsored", "GET", token = token)
            try {
                // Non-200 replies and failures both give an empty list, so an empty result does
                // not prove the user has no plans.
                if (conn.responseCode != 200) return emptyList()
                val o = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                val arr = o.optJSONArray("caps") ?: JSONArray()
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let {
                        // Unlike balance(), this reads id, capKobo and spentKobo from the reply;
                        // blank tag and kind fall back to "Sponsored" and "sponsor".
                        SponsoredCap(it.optString("id"), it.optString("campaignId"),
                            it.optString("tag").ifBlank { "Sponsored" }, it.optString("kind").ifBlank { "sponsor" },
                            it.optLong("capKobo"), it.optLong("spentKobo"), it.optLong("remainingKobo"))
                    }
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) { emptyList() }
    }

    /** SPEND against a sponsored plan's campaign. */
    fun sponsoredSpend(context: Context, campaignId: String, network: String, type: String,
                       recipient: String, packageCode: String?, amountNgn: Int?, idemKey: String): SpendResult {
        val token = Entitlement.bearerToken(context)
            ?: return SpendResult(ok = false, httpCode = 401, error = "Open the app and try again.")
        val body = JSONObject().apply {
            // Same body as spend() plus campaignId, which selects which sponsored plan is charged.
            put("campaignId", campaignId); put("network", network); put("type", type); put("recipient", recipient); put("idemKey", idemKey)
            if (type == "data") put("packageCode", packageCode)
            if (type == "airtime") put("amount", amountNgn)
        }
        return post("/api/wallet/sponsored/spend", token, body)
    }

    /** POST a spend-style body (wallet spend, auto-top-up fire, or sponsored spend) and read its result envelope. */
    private fun post(path: String, token: String, body: JSONObject): SpendResult {
        return try {
            // Spend-style calls get the longer read timeout because delivery can take time before
            // the server answers.
            val conn = open(path, "POST", readTimeout = SPEND_READ_TIMEOUT_MS, token = token)
            try {
                writeBody(conn, body.toString())
                val code = conn.responseCode
                val json = runCatching { JSONObject(readText(conn)) }.getOrNull()
                // Success needs a 2xx, a parsable body and ok true; balanceAfterKobo stays null
                // when the key is absent rather than reading as 0.
                if (code in 200..299 && json != null && json.optBoolean("ok", false)) {
                    SpendResult(ok = true, httpCode = code,
                        ref = json.optString("ref").takeIf { it.isNotBlank() },
                        status = json.optString("status").takeIf { it.isNotBlank() },
                        delivered = json.optBoolean("delivered", false),
                        balanceAfterKobo = if (json.has("balanceAfter")) json.optLong("balanceAfter") else null)
                } else {
                    // Error text comes from the body when non-blank, else from errorFor(code); for
                    // example, a 402 with an empty body gives "Not enough balance.", and reason is
                    // kept only when non-blank.
                    SpendResult(ok = false, httpCode = code,
                        error = json?.optString("error")?.takeIf { it.isNotBlank() } ?: errorFor(code),
                        reason = json?.optString("reason")?.takeIf { it.isNotBlank() })
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            // httpCode 0 marks that no usable HTTP status was obtained.
            SpendResult(ok = false, httpCode = 0, error = "Network error. Try again.")
        }
    }

    /**
     * Missing fields take defaults: network "mtn", type "data", threshold 1024 MB and cooldown
     * 1440 minutes (24 hours); amountNgn and lastFiredAt stay null when absent or JSON null.
     */
    private fun parseRule(r: JSONObject): Rule = Rule(
        enabled = r.optBoolean("enabled", false),
        network = r.optString("network").ifBlank { "mtn" },
        type = r.optString("type").ifBlank { "data" },
        packageCode = r.optString("packageCode").takeIf { it.isNotBlank() },
        amountNgn = if (r.has("amountNgn") && !r.isNull("amountNgn")) r.optInt("amountNgn") else null,
        recipient = r.optString("recipient"),
        thresholdMb = r.optInt("thresholdMb", 1024),
        cooldownMin = r.optInt("cooldownMin", 1440),
        lastFiredAt = if (r.has("lastFiredAt") && !r.isNull("lastFiredAt")) r.optLong("lastFiredAt") else null,
    )

    /**
     * Used only by post() when the body gives no error text; any unlisted status, including 0,
     * gets the generic message.
     */
    private fun errorFor(code: Int): String = when (code) {
        402 -> "Not enough balance."
        401 -> "Open the app and try again."
        403 -> "You're not on this sponsored plan."
        429 -> "Too soon — try again shortly."
        502 -> "Delivery failed — you were refunded."
        409 -> "Already processing — give it a moment."
        else -> "Something went wrong. Try again."
    }
}
