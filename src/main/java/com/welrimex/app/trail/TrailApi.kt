package com.welrimex.app.trail

import android.content.Context
import com.welrimex.app.net.SignedPayload
import com.welrimex.app.payments.BuyApi
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the trail-sharing route (/api/trail).
 *
 * Everything here is a SYNCHRONOUS HttpURLConnection call that reports failure
 * through its result instead of throwing; the live read is delivered signed
 * (SignedPayload) and pinned to the requesting device.
 */
object TrailApi {

    private const val BASE_URL = "https://trail-server.example"
    private const val ENDPOINT = "$BASE_URL/api/trail"
    /**
     * Applied separately to connect and read, so a single call can block for about 16 seconds;
     * these calls must stay off the main thread.
     */
    private const val TIMEOUT_MS = 8000

    data class Point(val t: Long, val lat: Double, val lng: Double, val acc: Int)

    data class Follower(val id: String, val nickname: String, val joinedAt: Long)

    data class ShareResult(
        val ok: Boolean,
        val shareId: String? = null,
        val code: String? = null,
        val ownerToken: String? = null,
        val expiresAt: Long = 0,
        val error: String? = null,
    )

    data class JoinResult(
        val ok: Boolean,
        val shareId: String? = null,
        val token: String? = null,
        val label: String? = null,
        val error: String? = null,
    )

    data class Live(
        val shareId: String,
        val role: String,
        val status: String,
        val label: String,
        val expiresAt: Long,
        val points: List<Point>,
        val lastPostAt: Long?,
        val serverNow: Long,
        val followers: List<Follower> = emptyList(),
    )

    /** Create a share. [ttlMins] is sent only when non-null; the share id,
     *  join code and owner token come back from the server. */
    fun createShare(context: Context, label: String, ttlMins: Int? = null): ShareResult {
        val body = JSONObject()
            .put("action", "create")
            .put("deviceHash", BuyApi.deviceHash(context))
            .put("label", label)
        if (ttlMins != null) body.put("ttlMins", ttlMins)
        /**
         * Null means a transport exception; an HTTP error status still returns a pair and is
         * handled below.
         */
        val (code, resp) = post(body) ?: return ShareResult(false, error = "Network error")
        if (code !in 200..299) return ShareResult(false, error = errorOf(resp) ?: "Couldn't start sharing")
        val json = runCatching { JSONObject(resp) }.getOrNull() ?: return ShareResult(false, error = "Bad response")
        /**
         * Once the status is 2xx and the body parses, this is ok even if fields are absent;
         * optString gives "" rather than null for a missing key.
         */
        return ShareResult(
            ok = true,
            shareId = json.optString("shareId"),
            code = json.optString("code"),
            ownerToken = json.optString("ownerToken"),
            expiresAt = json.optLong("expiresAt"),
        )
    }

    /** Upload a batch of points. An empty batch is a no-op returning true;
     *  returns false on any transport/HTTP failure. */
    fun postPoints(token: String, points: List<Point>): Boolean {
        if (points.isEmpty()) return true
        val arr = JSONArray()
        for (p in points) {
            arr.put(
                JSONObject()
                    .put("t", p.t)
                    .put("lat", p.lat)
                    .put("lng", p.lng)
                    .put("acc", p.acc),
            )
        }
        val body = JSONObject()
            .put("action", "points")
            .put("token", token)
            .put("points", arr)
        val (code, _) = post(body) ?: return false
        return code in 200..299
    }

    /** Stop (revoke) the share behind [token]. */
    fun revoke(token: String): Boolean {
        val body = JSONObject().put("action", "revoke").put("token", token)
        val (code, _) = post(body) ?: return false
        return code in 200..299
    }

    /** Remove a follower from a share. True when the server answers 2xx. */
    fun kickFollower(ownerToken: String, followerId: String): Boolean {
        val body = JSONObject()
            .put("action", "kick")
            .put("token", ownerToken)
            .put("followerId", followerId)
        val (code, _) = post(body) ?: return false
        return code in 200..299
    }

    fun joinShare(context: Context, joinCode: String, nickname: String = ""): JoinResult {
        val body = JSONObject()
            .put("action", "join")
            .put("code", joinCode.trim().uppercase())
            .put("deviceHash", BuyApi.deviceHash(context))
            .put("nickname", nickname)
        val (code, resp) = post(body) ?: return JoinResult(false, error = "Network error")
        if (code !in 200..299) return JoinResult(false, error = errorOf(resp) ?: "Couldn't follow that trail")
        val json = runCatching { JSONObject(resp) }.getOrNull() ?: return JoinResult(false, error = "Bad response")
        return JoinResult(
            ok = true,
            shareId = json.optString("shareId"),
            token = json.optString("token"),
            label = json.optString("label"),
        )
    }

    /** Read the live (signed, device-bound) payload for [token]. Null on any
     *  failure, a non-200 answer, a bad signature or a payload for another device. */
    fun fetchLive(context: Context, token: String): Live? {
        return try {
            val c = URL(ENDPOINT).openConnection() as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.setRequestProperty("User-Agent", "Welrimex")
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("X-Trail-Token", token)
            val (code, resp) = try {
                val rc = c.responseCode
                // The body is read only for exactly 200; any other code, including another 2xx,
                // makes this call return null, unlike post(), which accepts the whole 2xx range.
                val body = if (rc == HttpURLConnection.HTTP_OK) c.inputStream.bufferedReader().readText() else ""
                rc to body
            } finally {
                // Disconnect runs even when reading the body throws; the outer catch then turns
                // that failure into null.
                c.disconnect()
            }
            if (code != HttpURLConnection.HTTP_OK) return null
            // verify the envelope + device binding before trusting anything in it.
            val payload = SignedPayload.verifyAndExtract(resp) ?: return null
            // A payload that is not a JSON object throws here and is caught below, giving null.
            val json = JSONObject(payload)
            // Only a payload whose "sub" equals this device's hash is accepted, so a validly
            // signed payload fetched for another device is refused.
            if (json.optString("sub") != BuyApi.deviceHash(context)) return null

            val points = ArrayList<Point>()
            val arr = json.optJSONArray("points")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that aren't objects are skipped instead of failing the whole read; a
                    // point missing "lat" or "lng" gets NaN from optDouble, and a missing "t" or
                    // "acc" gets 0.
                    val p = arr.optJSONObject(i) ?: continue
                    points.add(
                        Point(
                            t = p.optLong("t"),
                            lat = p.optDouble("lat"),
                            lng = p.optDouble("lng"),
                            acc = p.optInt("acc"),
                        ),
                    )
                }
            }
            val followers = ArrayList<Follower>()
            val farr = json.optJSONArray("followers")
            if (farr != null) {
                for (i in 0 until farr.length()) {
                    val f = farr.optJSONObject(i) ?: continue
                    followers.add(Follower(f.optString("id"), f.optString("nickname"), f.optLong("joinedAt")))
                }
            }
            Live(
                shareId = json.optString("shareId"),
                role = json.optString("role"),
                status = json.optString("status"),
                label = json.optString("label"),
                expiresAt = json.optLong("expiresAt"),
                points = points,
                lastPostAt = json.optLong("lastPostAt", 0).takeIf { it > 0 },
                serverNow = json.optLong("serverNow"),
                followers = followers,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** POST a JSON body to the route, returning (httpCode, responseBody), or null
     *  on a transport exception. Response is read off the error stream when the
     *  code isn't 2xx so a 4xx still yields a parseable { "error": ... } body. */
    private fun post(body: JSONObject): Pair<Int, String>? {
        return try {
            val c = URL(ENDPOINT).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = TIMEOUT_MS
                c.readTimeout = TIMEOUT_MS
                c.setRequestProperty("User-Agent", "Welrimex")
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Accept", "application/json")
                // use() closes the request stream before responseCode is read, which completes the
                // request.
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                // errorStream can be null when the server sends no body; orEmpty() yields "",
                // which errorOf() cannot parse, so callers fall back to their own message.
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                code to text
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null when the body is not JSON or its "error" is blank, letting callers substitute a default
     * message.
     */
    private fun errorOf(resp: String): String? =
        runCatching { JSONObject(resp).optString("error").takeIf { it.isNotBlank() } }.getOrNull()
}
