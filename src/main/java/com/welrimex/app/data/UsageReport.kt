package com.welrimex.app.data

/** Total bytes and the per-app usage of one usage query. */
data class UsageReport(
    val totalBytes: Long,
    val apps: List<AppUsage>,
)
