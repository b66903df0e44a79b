package com.welrimex.fraudshield

data class InstalledApp(
    val pkg: String,
    val label: String,
    /** SHA-256 of the signing certificate, or null if unavailable. */
    val signerSha256: String?,
)
