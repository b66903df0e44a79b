/*
 * Posts user feedback as a JSON body and maps the outcome to a Result whose failure message can be
 * shown to the user. submit trims and checks the message, builds the payload from it, the
 * category, an email if one was given, BuyApi's device hash and the installed version name, then
 * writes it over one HttpURLConnection. A 2xx status logs an analytics event. Other statuses use
 * the server's error field, and any thrown exception becomes a generic network error.
 */
package com.welrimex.app.feedback

import android.content.Context
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.payments.BuyApi
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends in-app feedback to the welrimex.app API ({@code POST /api/feedback}) over a plain
 * HttpURLConnection. Besides the user's message, only the category, the device hash and the
 * app version are sent.
 */
object FeedbackApi {
    private const val BASE_URL = "https://welrimex.app"
    /**
     * Used for both the connect and read timeouts, so a stalled server fails the call after up to
     * 8 seconds per phase.
     */
    private const val TIMEOUT_MS = 8000

    // Category slug to display label.
    val CATEGORIES = listOf(
        "feature" to "Feature request",
        "bug" to "Bug",
        "other" to "Other",
    )

    /**
     * Gives an empty string when the package lookup throws or versionName is null, so the payload
     * always has this key.
     */
    private fun appVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""

    /** Submits feedback synchronously; returns success or a failure with a user-facing message. */
    fun submit(context: Context, message: String, category: String, email: String): Result<Unit> {
        val text = message.trim()
        // The check runs on the trimmed text, so "  ab " has length 2 and is rejected before any
        // network work.
        if (text.length < 3) return Result.failure(IllegalArgumentException("Please enter your feedback."))
        return try {
            val payload = JSONObject().apply {
                // Longer messages are cut to 2000 characters, not rejected.
                put("message", text.take(2000))
                put("category", category)
                if (email.isNotBlank()) put("email", email.trim())
                put("deviceHash", BuyApi.deviceHash(context))
                put("appVersion", appVersion(context))
            }.toString()

            val connection = (URL("$BASE_URL/api/feedback").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status, so the body
                // must be written first.
                val code = connection.responseCode
                if (code in 200..299) {
                    Analytics.event(context, "feedback_submitted", mapOf("category" to category))
                    Result.success(Unit)
                } else {
                    val serverError = runCatching {
                        // If errorStream is null or its body is not JSON, parsing throws or gives
                        // an empty string, and the fallback message below is used.
                        val response = connection.errorStream?.bufferedReader()?.readText() ?: ""
                        JSONObject(response).optString("error")
                    }.getOrNull()
                    Result.failure(Exception(serverError?.takeIf { it.isNotBlank() } ?: "Couldn't send — try again."))
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            // Catches failures from building the payload or URL, writing, or reading the status,
            // so submit returns a failure instead of throwing.
            Result.failure(Exception("Network error. Check your connection and try again."))
        }
    }
}
