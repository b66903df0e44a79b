// Stand-in: a local replacement for the app's servers (every BASE_URL host), for the tests and the
// start on this machine; it is not the real service. One HTTPS server on 127.0.0.1:443 tells the
// hosts apart by the Host header, keeps what is posted in memory and answers later reads from it,
// serves the lists in stubs/data.json, refuses every payment, purchase and licence call, and signs
// nothing, so the app's own checks refuse what its signed endpoints carry.
package com.welrimex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val STARTED = "welrimex.stubs.started"
    private const val UNPAID = "Payments are not taken by this server."

    /**
     * Starts the stand-in once per JVM (a System property marks it, as each Robolectric sandbox
     * loads this object anew); later calls do nothing. Its key sits beside the trust store that
     * surefire's argLine names.
     */
    @Synchronized
    fun ensureStarted() {
        if (System.getProperty(STARTED) != null) return
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: error("no javax.net.ssl.trustStore"))
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        trust.resolveSibling("server.p12").inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // No executor: requests are served one at a time, so the state below needs no locks.
        // Another checkout's test run on this machine may hold the port: wait for it to end.
        val server = (1..600).firstNotNullOfOrNull {
            runCatching { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0) }.getOrNull() ?: null.also { Thread.sleep(1000) }
        } ?: error("127.0.0.1:443 stays in use")
        server.apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
        System.setProperty(STARTED, "127.0.0.1:443")
    }

    private class Call(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path: String = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        private val headers = ex.requestHeaders
        fun header(name: String): String? = headers.getFirst(name)
    }

    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    /** A token holder: a household member, a trail follower, or (member null) a trail's owner. */
    private class Seat(val group: JSONObject, val member: JSONObject?, val sub: String)

    private val data by lazy { JSONObject(File("stubs/data.json").readText()) }
    private val devices = HashMap<String, String>()      // entitlement token -> deviceHash
    private val publicIds = HashMap<String, String>()    // deviceHash -> its Support ID and referral code
    private val homes = HashMap<String, JSONObject>()    // household code -> household
    private val homeSeats = HashMap<String, Seat>()      // member token -> seat
    private val shares = HashMap<String, JSONObject>()   // trail join code -> share
    private val trailSeats = HashMap<String, Seat>()     // owner or follower token -> seat
    private val feedback = ArrayList<JSONObject>()
    private val analytics = ArrayList<JSONObject>()

    private val routes: List<Pair<Regex, (Call) -> Reply>> = listOf<Pair<String, (Call) -> Reply>>(
        // service.example: device tokens; the entitlement goes out unsigned, so the app stays locked.
        "POST service.example/api/entitlement" to { c -> register(c) },
        "GET service.example/api/entitlement" to { c ->
            signedIn(c) { unsigned(JSONObject().put("sub", it).put("issuedAt", now()).put("skus", JSONArray())) }
        },
        "POST service.example/api/promo/redeem" to { c -> signedIn(c) { fail(400, "That code can't be redeemed.") } },
        "POST service.example/api/work/enroll" to { c -> signedIn(c) { fail(402, "This seat hasn't been paid for.") } },
        "(GET|POST) service.example/api/work/.*" to { fail(401, "Unknown seat.") },
        // The lists in data.json.
        "GET catalog.example/api/skus" to { ok(JSONObject().put("skus", list("skus"))) },
        "GET catalog.example/api/ussd" to { unsigned(list("ussd")) },
        "GET catalog.example/api/ussd/recipes" to { unsigned(list("recipes")) },
        "GET api-host.example/api/vendors" to { ok(list("vendors")) },
        "GET api-host.example/api/blockable-apps" to { ok(JSONObject().put("apps", list("blockableApps"))) },
        "GET updates.example/api/app-version" to { c ->
            val versions = list("versions")
            if (c.query["all"] == "1") ok(JSONObject().put("versions", versions))
            else unsigned(versions.optJSONObject(versions.length() - 1) ?: JSONObject())
        },
        "GET raw.githubusercontent.com/StevenBlack/hosts/master/hosts" to {
            // The public raw.githubusercontent.com path serves the StevenBlack hosts file from
            // GitHub; this route instead returns stubs/blocklist.txt from the working directory as
            // text/plain, so the app gets whatever that local file holds.
            Reply(200, File("stubs/blocklist.txt").readText(), "text/plain")
        },
        "GET vtu-api.example/api/plans" to { c ->
            ok(JSONArray(objects(list("plans")).filter {
                it.optString("network") == c.query["network"] && it.optString("type", "data") == c.query["type"]
            }))
        },
        // Earn: no earnings are ever credited, no trial is given.
        "GET earn-service.example/api/earn/referral/me" to { c ->
            signedIn(c) {
                val code = publicId(it)
                ok(JSONObject().put("code", code).put("link", "https://earn-service.example/r/$code")
                    .put("availableNgn", 0).put("heldNgn", 0).put("qualifiedCount", 0).put("pendingCount", 0))
            }
        },
        "GET earn-service.example/api/earn/balance" to { c ->
            signedIn(c) {
                val catalog = objects(list("skus")).filter { it.optString("id") != "work_seat" }.map {
                    JSONObject().put("id", it["id"]).put("label", it["label"]).put("earnPriceNgn", it["priceNgn"])
                }
                ok(JSONObject().put("availableNgn", 0).put("redeemCatalog", JSONArray(catalog)))
            }
        },
        "POST earn-service.example/api/earn/referral/claim" to { c ->
            signedIn(c) { fail(403, "Referral trials aren't given by this server.") }
        },
        "POST earn-service.example/api/earn/redeem" to { c -> signedIn(c) { fail(402, "Not enough earnings.") } },
        // welrimex.app: feedback is kept; the portal's voucher login is a licence, so no session is made.
        "POST welrimex.app/api/feedback" to { c ->
            val b = c.body
            when {
                b.optString("message").trim().length < 3 -> fail(400, "Please enter your feedback.")
                b.optString("category") !in setOf("feature", "bug", "other") -> fail(400, "Unknown category.")
                else -> { feedback += b; ok(JSONObject().put("ok", true).put("id", feedback.size)) }
            }
        },
        "POST welrimex.app/api/portal/login" to { fail(401, "Invalid email or code.") },
        "(GET|POST) welrimex.app/api/portal.*" to { fail(401, "Sign in first.") },
        // Wallet: the balance is always 0 and goes out unsigned; nothing is funded or spent.
        "GET wallet-api.example/api/wallet/balance" to { c ->
            signedIn(c) { unsigned(JSONObject().put("sub", it).put("balanceKobo", 0).put("sponsored", JSONArray())) }
        },
        "POST wallet-api.example/api/wallet/fund/checkout" to { fail(402, UNPAID) },
        "POST wallet-api.example/api/wallet/fund/verify" to { ok(JSONObject().put("status", "failed")) },
        "POST wallet-api.example/api/wallet/(spend|autotopup|sponsored/spend)" to { c ->
            signedIn(c) { fail(402, "Not enough balance.") }
        },
        "GET wallet-api.example/api/wallet/rule" to { c ->
            signedIn(c) { ok(JSONObject().put("rule", JSONObject.NULL).put("walletPro", false)) }
        },
        "PUT wallet-api.example/api/wallet/rule" to { c ->
            signedIn(c) { fail(402, "Wallet Pro is required for auto top-up.") }
        },
        "GET wallet-api.example/api/wallet/sponsored" to { c -> signedIn(c) { ok(JSONObject().put("caps", JSONArray())) } },
        // app-backend.example: households (the roster goes out unsigned) and threat intel.
        "POST app-backend.example/api/household/link" to { c -> householdLink(c.body) },
        "POST app-backend.example/api/household/summary" to { c ->
            val b = c.body
            seated(homeSeats, b.optString("token")) { s ->
                s.member!!.put("usedGb", b.optDouble("usedGb", 0.0)).put("budgetGb", b.optDouble("budgetGb", 0.0))
                    .put("pct", b.optInt("pct")).put("lastSync", now())
                ok(JSONObject().put("ok", true))
            }
        },
        "GET app-backend.example/api/household" to { c ->
            seated(homeSeats, c.header("X-Household-Token")) { unsigned(JSONObject(it.group.toString()).put("sub", it.sub)) }
        },
        "GET app-backend.example/api/threat-intel" to { unsigned(data.getJSONObject("threatIntel")) },
        "POST support.example/api/support-id" to { c ->
            val hash = c.body.optString("deviceHash")
            if (hash.isBlank()) fail(400, "deviceHash is required.") else ok(JSONObject().put("supportId", publicId(hash)))
        },
        // VTU and unlocks: every purchase is refused, no order exists, nothing is unlocked.
        "POST vtu-api.example/api/checkout" to { fail(402, UNPAID) },
        "GET vtu-api.example/api/checkout/.+" to { fail(404, "No such order.") },
        "GET vtu-api.example/api/orders" to { ok(JSONArray()) },
        "POST unlock-service.example/api/unlock/checkout" to { fail(402, UNPAID) },
        "GET unlock-service.example/api/unlock/.+" to { ok(JSONObject().put("unlocked", false)) },
        "GET unlock-service.example/api/gift/resolve" to { c -> signedIn(c) { ok(JSONObject().put("valid", c.query["code"] in publicIds.values)) } },
        "POST telemetry.example/api/(activity|event)" to { c ->
            val b = c.body
            if (b.optString("deviceHash").isBlank()) fail(400, "deviceHash is required.")
            else { analytics += b; ok(JSONObject().put("ok", true)) }
        },
        "POST trail-server.example/api/trail" to { c -> trail(c.body) },
        "GET trail-server.example/api/trail" to { c -> seated(trailSeats, c.header("X-Trail-Token")) { live(it) } },
    ).map { (key, handler) -> Regex(key) to handler }

    private fun answer(ex: HttpExchange) {
        val reply = runCatching {
            val c = Call(ex)
            val key = "${ex.requestMethod} ${c.host}${c.path}"
            routes.firstOrNull { it.first.matches(key) }?.second?.invoke(c) ?: fail(404, "Not found.")
        }.getOrElse { fail(400, "Bad request.") }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(body: Any, status: Int = 200) = Reply(status, body.toString())

    private fun fail(status: Int, error: String) = ok(JSONObject().put("error", error), status)

    /** A signed endpoint's envelope with no "sig": this server holds no signing key. */
    private fun unsigned(data: Any) = ok("{\"ts\":${now() / 1000},\"data\":$data}")

    private fun now() = System.currentTimeMillis()

    private fun list(key: String): JSONArray = data.optJSONArray(key) ?: JSONArray()

    private fun objects(arr: JSONArray) = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun newCode() = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private fun publicId(deviceHash: String) = publicIds.getOrPut(deviceHash) { newCode() }

    private fun register(c: Call): Reply {
        val hash = c.body.optString("deviceHash")
        if (hash.isBlank()) return fail(400, "deviceHash is required.")
        return ok(JSONObject().put("token", newToken().also { devices[it] = hash }))
    }

    private fun signedIn(c: Call, then: (String) -> Reply): Reply =
        c.header("X-Entitlement-Token")?.let { devices[it] }?.let(then) ?: fail(401, "Unknown device token.")

    private fun seated(seats: Map<String, Seat>, token: String?, then: (Seat) -> Reply): Reply =
        seats[token]?.let(then) ?: fail(401, "Unknown token.")

    private fun seat(seats: MutableMap<String, Seat>, seat: Seat) = newToken().also { seats[it] = seat }

    private fun JSONArray.drop(o: JSONObject?) {
        for (i in 0 until length()) if (opt(i) === o) { remove(i); return }
    }

    private fun householdLink(b: JSONObject): Reply {
        val action = b.optString("action")
        if (action == "unlink") {
            return seated(homeSeats, b.optString("token")) { s ->
                homeSeats.remove(b.optString("token"))
                s.group.getJSONArray("members").drop(s.member)
                ok(JSONObject().put("ok", true))
            }
        }
        val hash = b.optString("deviceHash")
        if (hash.isBlank()) return fail(400, "deviceHash is required.")
        val home = when (action) {
            "create" -> newCode().let { code ->
                JSONObject().put("householdId", "h" + code.lowercase()).put("code", code).put("cap", 2)
                    .put("members", JSONArray()).also { homes[code] = it }
            }
            "join" -> homes[b.optString("code").trim().uppercase()] ?: return fail(404, "No household has that code.")
            else -> return fail(400, "Unknown action.")
        }
        val members = home.getJSONArray("members")
        if (members.length() >= home.getInt("cap")) return fail(409, "That household is full.")
        val member = JSONObject().put("nickname", b.optString("nickname")).put("isOwner", action == "create")
            .put("usedGb", 0.0).put("budgetGb", 0.0).put("pct", 0).put("lastSync", JSONObject.NULL)
        members.put(member)
        return ok(JSONObject().put("ok", true).put("householdId", home["householdId"]).put("code", home["code"])
            .put("token", seat(homeSeats, Seat(home, member, hash))))
    }

    private fun isLive(share: JSONObject) = !share.getBoolean("ended") && now() < share.getLong("expiresAt")

    private fun trail(b: JSONObject): Reply {
        val action = b.optString("action")
        if (action == "create" || action == "join") {
            val hash = b.optString("deviceHash")
            if (hash.isBlank()) return fail(400, "deviceHash is required.")
            if (action == "join") {
                val share = shares[b.optString("code")]?.takeIf { isLive(it) } ?: return fail(404, "No live trail has that code.")
                val follower = JSONObject().put("id", newToken()).put("nickname", b.optString("nickname")).put("joinedAt", now())
                share.getJSONArray("followers").put(follower)
                return ok(JSONObject().put("shareId", share["shareId"]).put("label", share["label"])
                    .put("token", seat(trailSeats, Seat(share, follower, hash))))
            }
            // Unpaid, so the free tier: a share lasts an hour at most.
            val minutes = b.optInt("ttlMins", 60).coerceIn(1, 60)
            val code = newCode()
            val share = JSONObject().put("shareId", "t" + code.lowercase()).put("label", b.optString("label"))
                .put("expiresAt", now() + minutes * 60_000L).put("ended", false).put("points", JSONArray())
                .put("lastPostAt", 0).put("followers", JSONArray()).also { shares[code] = it }
            return ok(JSONObject().put("shareId", share["shareId"]).put("code", code).put("expiresAt", share["expiresAt"])
                .put("ownerToken", seat(trailSeats, Seat(share, null, hash))))
        }
        val owner = trailSeats[b.optString("token")]?.takeIf { it.member == null } ?: return fail(401, "Unknown token.")
        val share = owner.group
        when (action) {
            "points" -> {
                if (!isLive(share)) return fail(410, "This share has ended.")
                objects(b.optJSONArray("points") ?: JSONArray()).forEach { share.getJSONArray("points").put(it) }
                share.put("lastPostAt", now())
            }
            "revoke" -> share.put("ended", true)
            "kick" -> {
                val follower = objects(share.getJSONArray("followers")).firstOrNull { it.optString("id") == b.optString("followerId") }
                    ?: return fail(404, "No such follower.")
                share.getJSONArray("followers").drop(follower)
                trailSeats.values.removeAll { it.member === follower }
            }
            else -> return fail(400, "Unknown action.")
        }
        return ok(JSONObject().put("ok", true))
    }

    private fun live(s: Seat): Reply {
        val share = s.group
        return unsigned(JSONObject().put("sub", s.sub).put("shareId", share["shareId"])
            .put("role", if (s.member == null) "owner" else "follower").put("status", if (isLive(share)) "live" else "ended")
            .put("label", share["label"]).put("expiresAt", share["expiresAt"]).put("points", share["points"])
            .put("lastPostAt", share["lastPostAt"]).put("serverNow", now()).put("followers", share["followers"]))
    }
}
