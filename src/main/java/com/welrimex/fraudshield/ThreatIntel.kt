package com.welrimex.fraudshield

/**
 * Threat intel data model.
 *
 * @property maliciousHosts hostnames known to be malicious
 * @property urlKeywords keywords associated with suspicious URLs
 * @property banks known bank apps
 */
data class ThreatIntel(
    val maliciousHosts: List<String>,
    val urlKeywords: List<String>,
    val banks: List<BankApp>
)
