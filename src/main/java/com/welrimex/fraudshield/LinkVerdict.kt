/*
 * Bundles one checked link's URL, host, Risk level and list of reason strings.
 */
package com.welrimex.fraudshield

data class LinkVerdict(
    val url: String,
    val host: String,
    val risk: Risk,
    val reasons: List<String>
)
