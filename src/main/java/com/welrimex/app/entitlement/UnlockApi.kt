/*
 * Runs three blocking HTTP calls against one base URL, each on the calling thread. checkout builds
 * a JSON body, POSTs it and maps the reply to a CheckoutResult. resolveSupportId and pollStatus
 * GET a single JSON boolean. Each call opens its own HttpURLConnection, disconnects it in a
 * finally block, and turns any exception into an error result or false.
 */
package com.welrimex.app.entitlement

import android.content.Context
import com.welrimex.app.payments.BuyApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// UnlockApi (android) — client calls for the full-access unlock: starting
// a checkout + polling whether the ref has paid. A failed checkout returns
// a typed result — NEVER an exception. pollStatus likewise fails closed
// to "not unlocked".

object UnlockApi {
    private const val BASE_URL = "https://unlock-service.example"
    /**
     * Applied separately to connecting and to reading, so one call can wait about 24 seconds
     * before failing.
     */
    private const val TIMEOUT_MS = 12_000

    data class CheckoutResult(
        val ref: String? = null,
        val authorizationUrl: String? = null,
        val amountNgn: Int = 0,
        val fullPriceNgn: Int = 0,
        val promoApplied: String? = null,
        val error: String? = null,
    ) {
        /**
         * Success needs both fields non-blank; a 2xx reply with a ref but no authorizationUrl
         * gives isSuccess false with error still null.
         */
        val isSuccess: Boolean get() = !ref.isNullOrBlank() && !authorizationUrl.isNullOrBlank()
    }

    /** POST /api/unlock/checkout → checkout ref and authorizationUrl, or an error message. */
    fun checkout(
        context: Context,
        sku: String,
        email: String?,
        recipientSupportId: String? = null,
        promoCode: String? = null,
    ): CheckoutResult {
        return try {
            val body = JSONObject().apply {
                put("deviceHash", BuyApi.deviceHash(context))
                put("sku", sku)
                // Optional fields are left out when null or blank rather than sent empty;
                // recipient and promo values are trimmed first.
                if (!email.isNullOrBlank()) put("email", email)
                // Gift unlocks: the recipient's Support ID.
                if (!recipientSupportId.isNullOrBlank()) {
                    put("recipientSupportId", recipientSupportId.trim())
                }
                if (!promoCode.isNullOrBlank()) put("promoCode", promoCode.trim())
            }.toString()
            val connection = (URL("$BASE_URL/api/unlock/checkout")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "Welrimex")
                // Send the entitlement bearer token if one is stored.
                Entitlement.bearerToken(context)?.let {
                    setRequestProperty("X-Entitlement-Token", it)
                }
            }
            try {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // errorStream may be null on failure; text then becomes null, the empty string
                // fails JSON parsing, and runCatching yields a null json.
                val text = (if (status in 200..299) connection.inputStream
                else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.readText()
                val json = runCatching { JSONObject(text ?: "") }.getOrNull()
                if (status !in 200..299 || json == null) {
                    // A 2xx reply whose body isn't JSON also lands here. The server's own "error"
                    // text is preferred, with the generic message as the fallback.
                    return CheckoutResult(
                        error = json?.optString("error")?.takeIf { it.isNotBlank() }
                            ?: "Couldn't start the unlock — try again.",
                    )
                }
                CheckoutResult(
                    ref = json.optString("ref").takeIf { it.isNotBlank() },
                    authorizationUrl = json.optString("authorizationUrl").takeIf { it.isNotBlank() },
                    amountNgn = json.optInt("amountNgn"),
                    fullPriceNgn = json.optInt("fullPriceNgn", json.optInt("amountNgn")),
                    promoApplied = json.optString("promoApplied").takeIf { it.isNotBlank() },
                )
            } finally {
                // Also runs on the early return above.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Catches every failure, including thread-policy and I/O exceptions, and replaces any
            // server message with this generic one.
            CheckoutResult(error = "Network error. Check your connection and try again.")
        }
    }

    /**
     * GET /api/gift/resolve — is this Support ID valid? Fails closed to
     * `false` (also when no bearer token is stored). Never throws.
     */
    fun resolveSupportId(context: Context, code: String): Boolean {
        // Without a token no request is made.
        val token = Entitlement.bearerToken(context) ?: return false
        return try {
            // The trimmed code is form-encoded, so a space is sent as '+'.
            val q = URLEncoder.encode(code.trim(), "UTF-8")
            val connection = (URL("$BASE_URL/api/gift/resolve?code=$q")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Entitlement-Token", token)
            }
            try {
                // Any status other than exactly 200, including other 2xx codes, counts as invalid.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                JSONObject(text).optBoolean("valid", false)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }
    }

    /** GET /api/unlock/:ref → has the payment landed? Never throws. */
    fun pollStatus(context: Context, ref: String): Boolean {
        return try {
            val connection = (URL("$BASE_URL/api/unlock/$ref")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                // A missing or non-boolean "unlocked" gives false, and malformed JSON throws into
                // the catch, which also gives false.
                JSONObject(text).optBoolean("unlocked", false)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }
    }
}
