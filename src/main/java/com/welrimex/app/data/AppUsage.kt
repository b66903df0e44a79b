package com.welrimex.app.data

/** One app's share of device data over the lookback window (from NetworkStatsManager). */
data class AppUsage(
    val uid: Int,
    val pkg: String?,   // null when no package is known for the UID
    val label: String,  // friendlier name for system UIDs ("Hotspot", "Android System", …)
    val bytes: Long,
)
