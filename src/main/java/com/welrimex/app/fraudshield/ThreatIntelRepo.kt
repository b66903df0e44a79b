/*
 * Supplies the fraud-detection lists (suspicious hosts, URL keywords and known banking apps with
 * signer digests and domains) from a signed backend response, or from a built-in set. fetch makes
 * one blocking GET and hands the body to SignedPayload for verification. It then parses the
 * extracted JSON into ThreatIntel and BankApp values. A non-200 status, a rejected envelope or any
 * thrown Exception returns defaults instead. Nothing is kept between calls, so each call makes a
 * fresh request.
 */
package com.welrimex.app.fraudshield

import com.welrimex.app.net.SignedPayload
import com.welrimex.fraudshield.BankApp
import com.welrimex.fraudshield.ThreatIntel
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object ThreatIntelRepo {
    private const val BASE_URL = "https://app-backend.example"

    /**
     * Baked‑in fallback, used when the fetch fails or the signature does not
     * verify. Keeps offline link coverage.
     */
    val defaults: ThreatIntel = ThreatIntel(
        maliciousHosts = emptyList(),
        urlKeywords = listOf(
            "verify-account", "confirm-bvn", "update-bank", "secure-login", "account-suspended",
            "validate-card", "otp-confirm", "reactivate", "unlock-account", "win-prize", "claim-reward",
        ),
        banks = listOf(
            BankApp("com.gtbank.gtworldv1", listOf("gtworld", "gtbank", "guaranty trust"),
                listOf("f116dbde2a4e66511685b24639be52b35ea8cb1972a1c4b92eeaa29e70d2f457"), listOf("gtbank.com", "gtworld.com")),
            BankApp("com.accessbank.nextgen", listOf("access bank", "accessmore"),
                listOf("543522bddfd411ac8c131daa9d199a7c36fd6794481ef8b2b1075806a7a54c8d"), listOf("accessbankplc.com")),
            BankApp("com.zenithBank.eazymoney", listOf("zenith bank", "eazymoney"),
                listOf("961ce65af4053f196bf70b3eb80ec15ac80d339cc96ac88f6758edeb1c1f8bdb"), listOf("zenithbank.com")),
            BankApp("com.uba.vericash", listOf("uba mobile", "uba"),
                listOf("7bd2744f6637375d9c182b337ac05e2db2e74f56e6c38e7b9ad65ec8d392fcc8"), listOf("ubagroup.com")),
            BankApp("com.ubagroup.securepass", listOf("uba securepass"),
                listOf("30d9052bb6531c6ea856a739ed043160aa58c7c67708cea703eb92c5d1bc2da7"), listOf("ubagroup.com")),
            BankApp("com.firstbank.firstmobile", listOf("firstmobile", "first bank", "firstbank"),
                listOf("eea612a124d685fa05bbabc9af068a62133346f2a5bee5fe6ae35543b184335a"), listOf("firstbanknigeria.com")),
            BankApp("com.kudabank.app", listOf("kuda"),
                listOf("c1fc969b30104dc411f2c5f9e80093cdabc3bb7b5607c9b8b47c2b621b83d731"), listOf("kuda.com")),
            BankApp("com.kuda.business", listOf("kuda business"),
                listOf("81b419070eac8e3a8cecb383f07ef13ffa2b9a2e00ee2999efba4974202298f2"), listOf("kuda.com")),
            BankApp("team.opay.pay", listOf("opay"),
                listOf("5dc88c3de70eefb486d8554a7593d7d6352653031fe00f3f8fad88b9fa9129e4"), listOf("opayweb.com")),
            BankApp("com.transsnet.palmpay", listOf("palmpay"),
                listOf("92d3a6840e147c6091194011045af9e77258890400e06b8e2141ca485d569384"), listOf("palmpay.com")),
            BankApp("com.moniepoint.personal", listOf("moniepoint"),
                listOf("5363f12a3ec7b294695965a0e56eccb21a59ffd760ead0c00d349b2c22b650dd"), listOf("moniepoint.com")),
            BankApp("com.moniepoint.mobile", listOf("moniepoint"),
                listOf("ed16cf2856c6b30efe4ae2044d04a47af6c446d8f6d9ce657634a12689c2b842"), listOf("moniepoint.com")),
            BankApp("com.moniepoint.business", listOf("moniepoint business"),
                listOf("f65852138945f3ad12b1fcd84ad08d7b3f49e5f3ce370f31c929811f7e4125c1"), listOf("moniepoint.com")),
            BankApp("com.stanbicibtc.mobile", listOf("stanbic ibtc", "stanbic"),
                listOf("4839549b3497faa15b1c53255151c8b31ed1a8a9ff1dae168e371cdd9937edf3"), listOf("stanbicibtc.com")),
            BankApp("com.StanbicMobile", listOf("stanbic mobile"),
                listOf("4839549b3497faa15b1c53255151c8b31ed1a8a9ff1dae168e371cdd9937edf3"), listOf("stanbicibtc.com")),
            BankApp("com.qucoon.keystonemobilebankingapp", listOf("keystone"),
                listOf("ad42d7f9aeb5fcdad0a4226929bd821cc965f103c79b6a8a227f3d30b3109716"), listOf("keystonebankng.com")),
        ),
    )

    /**
     * Fetches [ThreatIntel]. ALWAYS returns something usable (falls back to
     * [defaults]). Verifies the signature before trusting the payload — an
     * unsigned or tampered blob degrades to [defaults]. BLOCKING — call from a
     * background thread.
     */
    fun fetch(): ThreatIntel {
        // Any Exception thrown inside, including a malformed URL, I/O errors and JSON parse
        // failures, ends in the catch below, so callers get a value rather than an exception.
        return try {
            val conn = (URL("$BASE_URL/api/threat-intel").openConnection() as HttpURLConnection).apply {
                // A connect attempt or a single blocking read gives up after 8 seconds, and the
                // resulting exception falls through to defaults.
                connectTimeout = 8_000; readTimeout = 8_000
                setRequestProperty("User-Agent", "Welrimex")
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Reading responseCode sends the request; any status other than 200, even another
                // 2xx such as 204, returns defaults without reading the body.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return defaults
                val raw = conn.inputStream.bufferedReader().use { it.readText() }

                // Trust gate: only a verified signed envelope is accepted.
                val plaintext = SignedPayload.verifyAndExtract(raw) ?: return defaults
                // JSONObject throws on text that is not a JSON object, and the outer catch turns
                // that into defaults.
                val o = JSONObject(plaintext)

                // Once the envelope verifies, a missing or non-array field becomes an empty list
                // rather than the matching defaults list, so a verified payload of {} yields
                // ThreatIntel with no hosts, keywords or banks.
                ThreatIntel(
                    maliciousHosts = o.optJSONArray("maliciousHosts").strList(),
                    urlKeywords = o.optJSONArray("urlKeywords").strList(),
                    banks = o.optJSONArray("banks").let { arr ->
                        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                            val b = arr.optJSONObject(i) ?: return@mapNotNull null
                            // Non-object entries in banks are skipped by mapNotNull, but a bank
                            // object without pkg still passes through with optString's empty
                            // string as its package name.
                            BankApp(
                                pkg = b.optString("pkg"),
                                names = b.optJSONArray("names").strList(),
                                signers = b.optJSONArray("signers").strList(),
                                domains = b.optJSONArray("domains").strList(),
                            )
                        }
                    },
                )
            } finally {
                // Runs on every exit from the inner block, including the early returns of
                // defaults, so the connection is released before the value leaves the method.
                conn.disconnect()
            }
        } catch (_: Exception) {
            // The same defaults instance is returned on every failure.
            defaults
        }
    }

    /**
     * Treats a null array as empty, so the optJSONArray results above can be used without separate
     * null checks.
     */
    private fun JSONArray?.strList(): List<String> {
        if (this == null) return emptyList()
        // Keeps order but drops blank entries; for example ["a", "", "  ", "b"] becomes ["a",
        // "b"].
        return (0 until length()).mapNotNull { i -> optString(i).takeIf { it.isNotBlank() } }
    }
}
