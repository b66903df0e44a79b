package com.welrimex.fraudshield

/**
 * A known app, described by its package name, display names, signers and domains.
 */
data class BankApp(
    val pkg: String,
    val names: List<String>,
    val signers: List<String>,
    val domains: List<String>,
)
