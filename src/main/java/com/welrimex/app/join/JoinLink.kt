package com.welrimex.app.join

import java.net.URLDecoder

/**
 * Join links in two forms:
 *   https://join.example/join?type=<t>&code=<c>   (tappable)
 *   welrimex://join?type=<t>&code=<c>             (in-app)
 * When the type is absent it defaults to "household".
 */
object JoinLink {
    val ORG_TYPES = setOf("work", "school", "community", "sponsor")
    val KNOWN_TYPES = setOf("household") + ORG_TYPES

    fun isOrgType(type: String): Boolean = type in ORG_TYPES

    /** Code shape: 4..12 of [A-Z0-9]. */
    private val CODE_RE = Regex("^[A-Z0-9]{4,12}$")

    private fun normCode(s: String?): String? {
        // Trims and uppercases before matching, so " ab12 " is accepted as "AB12"; any other
        // character or a length outside 4..12 yields null.
        val c = s?.trim()?.uppercase() ?: return null
        return c.takeIf { CODE_RE.matches(it) }
    }

    /**
     * A missing or blank type falls back to "household"; "Work " becomes "work".
     */
    private fun normType(s: String?): String = s?.trim()?.lowercase()?.ifBlank { null } ?: "household"

    /** The tappable form shown/copied for a code. */
    fun universalUrl(type: String, code: String): String = "https://join.example/join?type=$type&code=$code"

    /** The in-app form. */
    fun deepLink(type: String, code: String): String = "welrimex://join?type=$type&code=$code"

    /**
     * Accepts a full join url (https or welrimex, either param order) or a
     * bare typed code. Unknown types are kept as given.
     * Returns null for anything that is not a recognizable join target.
     */
    fun parse(raw: String?): JoinTarget? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Input without "://" is taken as a bare code, so a scheme-less url fails the code pattern
        // and returns null.
        if ("://" !in s) {
            // No scheme: the whole input must be a bare code.
            return normCode(s)?.let { JoinTarget(type = "household", code = it) }
        }
        // The prefix check ignores case, but the query is cut from the untouched input.
        val lower = s.lowercase()
        if (!lower.startsWith("welrimex://join") && !lower.startsWith("https://join.example/join")) {
            return null
        }
        val query = s.substringAfter('?', missingDelimiterValue = "")
        if (query.isEmpty()) return null
        val params = query.split('&').mapNotNull { kv ->
            val i = kv.indexOf('=')
            // Pairs with no '=' or an empty key are dropped; when a key repeats, the last value
            // wins in toMap.
            if (i <= 0) {
                null
            } else {
                // A malformed percent escape makes URLDecoder throw; only that pair is dropped.
                runCatching {
                    kv.substring(0, i) to URLDecoder.decode(kv.substring(i + 1), "UTF-8")
                }.getOrNull()
            }
        }.toMap()
        // A missing or ill-shaped code rejects the whole link, whatever the type.
        val code = normCode(params["code"]) ?: return null
        return JoinTarget(type = normType(params["type"]), code = code)
    }
}
