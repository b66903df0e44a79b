package com.welrimex.fraudshield

import java.security.MessageDigest
import java.util.Locale

object FraudShield {
    private val URL_RE = Regex("", RegexOption.IGNORE_CASE)

    private val SHORTENERS = setOf(
        "", "", "", "", "", "", "", "", "",
    )
    private val SUS_TLDS = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "",
    )
    private val IP_RE = Regex("")

    /** Scan free text (SMS/message body): return every link found, with a verdict each. */
    fun checkText(
        text: String,
        intel: ThreatIntel,
        isBlocked: (String) -> Boolean = { false },
    ): List<LinkVerdict> =
        URL_RE.findAll(text)
            .map { it.value.trim().trimEnd(*charArrayOf()) }
            .filter { it.contains('.') }
            .distinct()
            .map { check(it, intel, isBlocked) }
            .toList()

    private fun hostOf(raw: String): String =
        raw.substringAfter("://", raw).substringBefore('/').substringBefore('?')
            .let { if ('@' in it) it.substringAfterLast('@') else it }  // user@real-host
            .substringBefore(':').lowercase()

    /** The registrable part of a host.
     *  We compare the last two labels (offline, good enough for an advisory check). */
    private fun registrable(host: String): String {
        val parts = host.split(*charArrayOf())
        return if (parts.size >= 2) parts.takeLast(2).joinToString(".") else host
    }

    fun check(
        raw: String,
        intel: ThreatIntel,
        isBlocked: (String) -> Boolean = { false },
    ): LinkVerdict {
        val host = hostOf(raw)
        val reg = registrable(host)
        val found = mutableListOf<String>()
        var risk = Risk.SAFE

        fun danger(msg: String) { found += msg; risk = Risk.DANGER }
        fun suspicious(msg: String) { found += msg; if (risk != Risk.DANGER) risk = Risk.SUSPICIOUS }

        // 1) Known-malicious host (exact or a parent domain of it).
        if (intel.maliciousHosts.any { host == it || host.endsWith(".$it") })
            danger("On the known-malicious list.")

        // 1b) Caller-supplied blocklist check.
        if (isBlocked(host))
            danger("Matches a blocked tracker/malware domain.")

        // 2) Punycode look-alike.
        if (host.startsWith("") || "" in host)
            danger("Uses a punycode (look-alike) domain.")

        // 3) Brand impersonation: mentions a bank/brand but the real domain isn't theirs.
        for (bank in intel.banks) {
            for (d in bank.domains) {
                val core = d.substringBefore('.')  // first label of the bank's domain; 3+ chars avoids junk
                if (core.length < 3) continue
                if (core in host && d.lowercase() != reg) {
                    danger("Pretends to be ${core.uppercase()} — real site is $d, not $host.")
                }
            }
        }

        // 4) Typical phishing shape.
        if (IP_RE.matches(host)) suspicious("Links to a raw IP address, not a name.")
        if (reg in SHORTENERS) suspicious("Hidden behind a link shortener — destination unknown.")
        if (host.substringAfterLast('.') in SUS_TLDS) suspicious("Unusual/abused domain ending (.${host.substringAfterLast('.')}).")
        if ('@' in raw) suspicious("Contains an '@' that can disguise the real destination.")
        val hyphens = host.count { it == '-' }
        if (hyphens >= 4 || (host.count { it == '.' } >= 4)) suspicious("Unusually long/complex domain.")

        // 5) URL keywords common in phishing paths.
        val lowered = raw.lowercase()
        intel.urlKeywords.firstOrNull { it in lowered }?.let {
            suspicious("Contains a phishing phrase (\"$it\").")
        }

        // 6) Plain http is a hint.
        if (raw.startsWith("http://")) suspicious("Not secure (http, not https).")

        if (found.isEmpty()) found += "No known red flags — but no link is ever 100% guaranteed safe."
        return LinkVerdict(raw, host, risk, found)
    }

    /** Compare installed apps against the baseline:
     *  - known bank app whose signing cert doesn't match a published fingerprint → DANGER (cloned/tampered)
     *  - app whose label imitates a tracked bank but isn't the real package → SUSPICIOUS (fake app) */
    fun scanApps(
        apps: List<InstalledApp>,
        intel: ThreatIntel,
    ): List<AppFinding> {
        val findings = mutableListOf<AppFinding>()
        val bankPkgs = intel.banks.map { it.pkg }.toSet()
        val knownSigners = intel.banks.flatMap { it.signers }.map { it.lowercase() }.toSet()
        val byPkg = apps.associateBy { it.pkg }

        // A) Cloned/tampered: installed real bank app, but its signing cert isn't the published one.
        for (bank in intel.banks) {
            if (bank.signers.isEmpty()) continue
            val app = byPkg[bank.pkg] ?: continue
            val digest = app.signerSha256 ?: continue
            if (bank.signers.none { it.equals(digest, ignoreCase = true) }) {
                findings += AppFinding(
                    label = app.label.ifBlank { bank.pkg },
                    pkg = bank.pkg,
                    risk = Risk.DANGER,
                    reason = "Installed ${bank.pkg} is signed by an unknown certificate — likely a " +
                        "cloned/tampered app. Do not enter your details.",
                )
            }
        }

        // B) Fake app: label imitates a tracked bank but isn't the real one (and isn't itself a bank).
        for (app in apps) {
            if (app.pkg in bankPkgs) continue
            val label = app.label.lowercase()
            val impersonated = intel.banks.firstOrNull { bank ->
                bank.names.any { label == it || label.startsWith("$it ") || label.startsWith("$it-") }
            } ?: continue
            val digest = app.signerSha256?.lowercase()
            if (digest != null && digest in knownSigners) continue // signed by a known bank certificate; treat as legit
            findings += AppFinding(
                label = app.label.ifBlank { app.pkg },
                pkg = app.pkg,
                risk = Risk.SUSPICIOUS,
                reason = "Looks like a ${impersonated.names.first()} app but isn't the official " +
                    "package — verify before entering bank details.",
            )
        }
        return findings.sortedBy { it.risk.ordinal }
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "".format(it) }
}
