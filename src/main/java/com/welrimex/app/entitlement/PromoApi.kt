package com.welrimex.app.entitlement

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Redeems a promo code for the current device.
 *
 * Flow: POST `/api/promo/redeem` with the device's `X-Entitlement-Token` bearer (the
 * same token returned by [Entitlement.bearerToken]). The server answers with an HTTP
 * status and, on failure, an `error` message that is surfaced to the user.
 *
 * The network call blocks, so [redeem] must be called off the main thread.
 */
object PromoApi {
    private const val TIMEOUT_MS = 8000

    private const val BASE_URL = "https://service.example"

    /** Result of a redemption attempt — [ok] drives success styling, [message] the text shown. */
    data class Result(val ok: Boolean, val message: String)

    /**
     * Redeem [code] for this device. Any transport error collapses into a non-ok
     * [Result] with a friendly message. Blocking — call off the main thread.
     */
    fun redeem(context: Context, code: String): Result {
        // Need the device's token (registered server-side on first use).
        val token = Entitlement.bearerToken(context)
            ?: return Result(false, "Couldn't identify this device — try again.")

        /**
         * This block catches transport failures. Body parsing has its own guard below.
         */
        return runCatching {
            val conn = URL("$BASE_URL/api/promo/redeem").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("User-Agent", "Welrimex")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                // This is the same token header the entitlement fetch sends.
                conn.setRequestProperty("X-Entitlement-Token", token)
                conn.outputStream.use {
                    // Surrounding whitespace is trimmed before sending. The caller's string is not
                    // changed.
                    it.write(JSONObject().put("code", code.trim()).toString().toByteArray(Charsets.UTF_8))
                }

                val status = conn.responseCode
                // errorStream may be null, which leaves the body as "". A 2xx body is read but not
                // used.
                val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText() ?: ""

                if (status in 200..299) {
                    Result(true, "Unlocked! Your premium features are now active.")
                } else {
                    // A non-JSON body, or a missing or blank "error", falls back to the generic
                    // message.
                    val msg = runCatching { JSONObject(body).optString("error") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Couldn't redeem that code."
                    Result(false, msg)
                }
            } finally {
                conn.disconnect()
            }
        }.getOrElse {
            // Any exception from connecting, writing or reading ends up here with this fixed
            // message.
            Result(false, "Network error — check your connection and try again.")
        }
    }
}
