/*
 * A blocking HTTP client for an organisation portal: each public call builds an optional JSON body
 * and passes it to the shared request function against the fixed base URL. That function returns a
 * status and body, and the caller turns them into a nullable value, a Boolean or a result object.
 * Authenticated calls read a bearer token from PortalPrefs; login stores it, and logout or a 401
 * from checkSession clears it. Most org changes post to the same per-org path, and an "action"
 * field in the body tells them apart. The private parsers turn JSON into the data classes and fill
 * in defaults for missing fields.
 */
package com.welrimex.app.portal

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Client for the portal API. */
object PortalApi {
  private const val TAG = "PortalApi"
  private const val BASE = "https://welrimex.app"
  /**
   * The timeout applies to the connect and the read separately, so one call can wait about 16
   * seconds before failing.
   */
  private const val TIMEOUT_MS = 8000

  data class Seat(
    val id: String,
    val deviceHash: String,
    val role: String,
    val status: String,
    val lastSyncAt: Long?,
  )

  data class Org(
    val id: String,
    val name: String,
    val code: String,
    val type: String,
    val seatLimit: Int,
    val paidSeats: Int,
    val seats: Int,
    val createdAt: Long,
  )

  /**
   * startMin and endMin are both set only when the rule came with a window; days has no effect
   * without them.
   */
  data class Rule(
    val pkg: String,
    val onMobile: Boolean,
    val onWifi: Boolean,
    val startMin: Int?,
    val endMin: Int?,
    val days: List<Int>,
  )

  data class OrgDetail(
    val org: Org,
    val rules: List<Rule>,
    val version: String,
    val seats: List<Seat>,
  )

  /** Result of creating an organisation. */
  data class CreateResult(
    val ok: Boolean,
    val created: Boolean = false,
    val orgId: String? = null,
    val code: String? = null,
    val needsPayment: Boolean = false,
    val ref: String? = null,
    val amountNgn: Int = 0,
    val authorizationUrl: String? = null,
    val error: String? = null,
  )

  /** Result of starting a seat purchase. */
  data class BuyResult(
    val ok: Boolean,
    val ref: String? = null,
    val amountNgn: Int = 0,
    val authorizationUrl: String? = null,
    val error: String? = null,
  )

  // ---- transport ----
  /** Returns the HTTP status and body, or (-1, "") on a network error. */
  private fun request(
    ctx: Context,
    method: String,
    path: String,
    body: JSONObject?,
    auth: Boolean,
  ): Pair<Int, String> {
    /**
     * A fresh connection is opened per call and path is appended raw, so callers pass ids through
     * enc first.
     */
    val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = TIMEOUT_MS
      readTimeout = TIMEOUT_MS
      setRequestProperty("Accept", "application/json")
      // If no token is stored, the request still goes out, but without an Authorization header.
      if (auth) PortalPrefs.token(ctx)?.let { setRequestProperty("Authorization", "Bearer $it") }
      if (body != null) {
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
    }
    return try {
      // The body must be written before responseCode is read, because reading the code sends the
      // request; toByteArray encodes UTF-8.
      if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
      val code = conn.responseCode
      // Non-2xx bodies come from errorStream, which may be null; text then becomes "".
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
      code to text
    } catch (e: Exception) {
      // Any exception, including a timeout, turns into status -1, which callers treat as a network
      // error.
      Log.w(TAG, "$method $path failed: ${e.message}")
      -1 to ""
    } finally {
      conn.disconnect()
    }
  }

  /**
   * Example: a body of {"error":""} or a non-JSON body both yield fallback, while
   * {"error":"Taken"} yields "Taken".
   */
  private fun errOf(body: String, fallback: String): String =
    runCatching { JSONObject(body).optString("error").ifBlank { fallback } }
      .getOrDefault(fallback)

  // ---- auth ----
  /** Returns null on success, else an error message. */
  fun login(ctx: Context, email: String, voucher: String): String? {
    val (code, text) = request(
      ctx, "POST", "/api/portal/login",
      JSONObject()
        .put("email", email.trim())
        .put("voucher", voucher.trim())
        .put("mode", "token"),
      auth = false,
    )
    if (code == -1) return "Network error. Check your connection."
    if (code != 200) return errOf(text, "Invalid email or code.")
    val token = runCatching { JSONObject(text).optString("token") }.getOrNull()
    if (token.isNullOrBlank()) return "Login failed."
    // The email is stored lowercased, although the server received it trimmed only.
    PortalPrefs.setSession(ctx, token, email.trim().lowercase())
    return null
  }

  /**
   * Returns null when the network failed, false when signed out or rejected, and true for a 2xx
   * status. Only a 401 clears the stored session; other errors keep it.
   */
  fun checkSession(ctx: Context): Boolean? {
    if (!PortalPrefs.isSignedIn(ctx)) return false
    val code = request(ctx, "GET", "/api/portal/session", null, true).first
    return when {
      code == -1 -> null
      code == 401 -> { PortalPrefs.clear(ctx); false }
      else -> code in 200..299
    }
  }

  fun logout(ctx: Context) {
    PortalPrefs.clear(ctx)
  }

  // ---- orgs ----
  fun listOrgs(ctx: Context): List<Org>? {
    val (code, text) = request(ctx, "GET", "/api/portal/orgs", null, true)
    // A network error, a non-2xx status or one malformed entry makes the whole result null rather
    // than a partial list.
    if (code !in 200..299) return null
    return runCatching {
      val arr = JSONObject(text).optJSONArray("orgs") ?: JSONArray()
      (0 until arr.length()).map { orgOf(arr.getJSONObject(it)) }
    }.getOrNull()
  }

  fun getOrg(ctx: Context, orgId: String): OrgDetail? {
    val (code, text) = request(ctx, "GET", "/api/portal/orgs/${enc(orgId)}", null, true)
    if (code !in 200..299) return null
    return runCatching {
      val j = JSONObject(text)
      // A missing policy gives empty rules and version "0".
      val policy = j.optJSONObject("policy") ?: JSONObject()
      OrgDetail(
        org = orgOf(j.getJSONObject("org")),
        rules = rulesOf(policy.optJSONArray("rules")),
        version = policy.optString("version", "0"),
        seats = seatsOf(j.optJSONArray("seats")),
      )
    }.getOrNull()
  }

  fun createOrg(ctx: Context, name: String, type: String): CreateResult {
    val (code, text) = request(
      ctx, "POST", "/api/portal/orgs",
      JSONObject().put("name", name.trim()).put("type", type),
      true,
    )
    if (code == -1) return CreateResult(ok = false, error = "Network error.")
    // The body is parsed before the status is checked, so a non-JSON error page reports "Bad
    // response." instead of a server message.
    val j = runCatching { JSONObject(text) }.getOrNull()
      ?: return CreateResult(ok = false, error = "Bad response.")
    return if (code in 200..299) {
      // In this branch no org exists yet; fields missing from the response come back as "" or 0,
      // not null.
      if (j.optBoolean("needsPayment")) {
        CreateResult(
          ok = true, needsPayment = true,
          ref = j.optString("ref"),
          amountNgn = j.optInt("amountNgn"),
          authorizationUrl = j.optString("authorizationUrl"),
        )
      } else {
        CreateResult(
          ok = true,
          created = j.optBoolean("created", true),
          orgId = j.optString("orgId").ifBlank { null },
          code = j.optString("code").ifBlank { null },
        )
      }
    } else CreateResult(ok = false, error = j.optString("error").ifBlank { "Couldn't create the organisation." })
  }

  /** Claims an org by its payment ref. */
  fun claimOrg(ctx: Context, ref: String): Boolean =
    request(ctx, "POST", "/api/portal", JSONObject().put("action", "claim").put("ref", ref), true).first in 200..299

  fun setSeat(ctx: Context, orgId: String, seatId: String, status: String): Boolean =
    request(
      ctx, "POST", "/api/portal/orgs/${enc(orgId)}",
      JSONObject().put("action", "setSeat").put("seatId", seatId).put("status", status),
      true,
    ).first in 200..299

  /** Returns the new policy version, or null on failure. */
  fun setPolicy(ctx: Context, orgId: String, rules: List<Rule>): String? {
    val arr = JSONArray()
    for (r in rules) {
      // Rules with a blank pkg are dropped. A window is sent only when both minutes are set; for
      // example, startMin 60 with endMin null is sent without a window and its days are lost.
      if (r.pkg.isBlank()) continue
      val o = JSONObject().put("pkg", r.pkg.trim()).put("onMobile", r.onMobile).put("onWifi", r.onWifi)
      if (r.startMin != null && r.endMin != null) {
        val days = JSONArray(); r.days.forEach { days.put(it) }
        o.put("window", JSONObject().put("startMin", r.startMin).put("endMin", r.endMin).put("days", days))
      }
      arr.put(o)
    }
    val (code, text) = request(
      ctx, "POST", "/api/portal/orgs/${enc(orgId)}",
      JSONObject().put("action", "setPolicy").put("rules", arr), true,
    )
    // A 2xx status with an unreadable body still counts as success with version "0"; only a failed
    // request gives null.
    return if (code in 200..299) runCatching { JSONObject(text).optString("version", "0") }.getOrDefault("0") else null
  }

  /** Starts the purchase of one more seat. */
  fun buySeat(ctx: Context, orgId: String): BuyResult {
    val (code, text) = request(ctx, "POST", "/api/portal/orgs/${enc(orgId)}", JSONObject().put("action", "buySeat"), true)
    if (code == -1) return BuyResult(false, error = "Network error.")
    // As in createOrg, a non-JSON body hides the status behind "Bad response.".
    val j = runCatching { JSONObject(text) }.getOrNull() ?: return BuyResult(false, error = "Bad response.")
    return if (code in 200..299) BuyResult(true, ref = j.optString("ref"), amountNgn = j.optInt("amountNgn"), authorizationUrl = j.optString("authorizationUrl"))
    else BuyResult(false, error = j.optString("error").ifBlank { "Couldn't start the purchase." })
  }

  /** Confirms a seat purchase by its ref. */
  fun verifySeat(ctx: Context, orgId: String, ref: String): Boolean {
    val (code, text) = request(
      ctx, "POST", "/api/portal/orgs/${enc(orgId)}",
      JSONObject().put("action", "verifySeat").put("ref", ref), true,
    )
    // True only when the status is 2xx and the body also says ok is true.
    return if (code in 200..299) runCatching { JSONObject(text).optBoolean("ok") }.getOrDefault(false) else false
  }

  fun deleteOrg(ctx: Context, orgId: String): Boolean =
    request(ctx, "POST", "/api/portal/orgs/${enc(orgId)}", JSONObject().put("action", "delete"), true).first in 200..299

  // ---- parsing ----
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

  /**
   * Missing fields become "" or 0, and type defaults to "work".
   */
  private fun orgOf(o: JSONObject) = Org(
    id = o.optString("id"),
    name = o.optString("name"),
    code = o.optString("code"),
    type = o.optString("type", "work"),
    seatLimit = o.optInt("seatLimit"),
    paidSeats = o.optInt("paidSeats"),
    seats = o.optInt("seats"),
    createdAt = o.optLong("createdAt"),
  )

  private fun seatsOf(arr: JSONArray?): List<Seat> =
    arr?.let {
      (0 until it.length()).map { i ->
        val o = it.getJSONObject(i)
        // isNull is true for both an explicit null and an absent key, so either gives a null
        // lastSyncAt; role and status default to "member" and "active".
        Seat(
          id = o.optString("id"),
          deviceHash = o.optString("deviceHash"),
          role = o.optString("role", "member"),
          status = o.optString("status", "active"),
          lastSyncAt = if (o.isNull("lastSyncAt")) null else o.optLong("lastSyncAt"),
        )
      }
    } ?: emptyList()

  private fun rulesOf(arr: JSONArray?): List<Rule> =
    arr?.let {
      (0 until it.length()).map { i ->
        val o = it.getJSONObject(i)
        val w = o.optJSONObject("window")
        // onMobile defaults to true and onWifi to false. If a window exists but lacks startMin or
        // endMin, optInt gives 0 rather than null.
        Rule(
          pkg = o.optString("pkg"),
          onMobile = o.optBoolean("onMobile", true),
          onWifi = o.optBoolean("onWifi", false),
          startMin = w?.optInt("startMin"),
          endMin = w?.optInt("endMin"),
          days = w?.optJSONArray("days")?.let { da -> (0 until da.length()).map { j -> da.getInt(j) } } ?: emptyList(),
        )
      }
    } ?: emptyList()
}
