/*
 * Reads mobile or Wi-Fi traffic from NetworkStatsManager over windows counted back from now.
 * report pairs one device-wide summary with per-UID buckets folded into AppUsage entries sorted by
 * size, while dailySeries takes one device summary per 24-hour window. A missing service or a
 * failed query yields zero, an empty list or EMPTY rather than an exception.
 */
package com.welrimex.app.data

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import com.welrimex.app.scan.labelFor

/**
 * Device-level and per-UID data usage from Android's NetworkStatsManager.
 * Needs Usage Access (see [hasUsageAccess]).
 */
object DataUsage {

    val EMPTY = UsageReport(0, emptyList())

    fun hasUsageAccess(c: Context): Boolean {
        val ops = c.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName)
        }
        // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, counts as no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun mobileUsage(c: Context, days: Int = 30): UsageReport =
        report(c, ConnectivityManager.TYPE_MOBILE, days)

    fun wifiUsage(c: Context, days: Int = 30): UsageReport =
        report(c, ConnectivityManager.TYPE_WIFI, days)

    /** Per-day cellular bytes for [days] (oldest→newest). */
    fun mobileDailySeries(c: Context, days: Int = 30): List<Long> =
        dailySeries(c, ConnectivityManager.TYPE_MOBILE, days)

    /**
     * Per-day totals (oldest→newest, one entry per [days]) via
     * querySummaryForDevice over each 24h window. [networkType] is
     * TYPE_MOBILE or TYPE_WIFI.
     */
    fun dailySeries(c: Context, networkType: Int, days: Int = 14): List<Long> {
        val nsm = c.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
            ?: return emptyList()
        val now = System.currentTimeMillis()
        val day = 24L * 60 * 60 * 1000
        // With days = 3, i runs 2, 1, 0, giving windows that end 48h ago, 24h ago and now.
        return (days - 1 downTo 0).map { i ->
            val end = now - i * day
            deviceTotal(nsm, networkType, end - day, end)
        }
    }

    private fun report(c: Context, networkType: Int, days: Int): UsageReport {
        val nsm = c.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
            ?: return EMPTY
        val end = System.currentTimeMillis()
        // days is widened to Long before multiplying, because 30 days is 2,592,000,000 ms, which
        // is already above Int.MAX_VALUE.
        val start = end - days.toLong() * 24 * 60 * 60 * 1000
        return UsageReport(
            totalBytes = deviceTotal(nsm, networkType, start, end),
            apps = perApp(c, nsm, networkType, start, end),
        )
    }

    private fun deviceTotal(nsm: NetworkStatsManager, networkType: Int, start: Long, end: Long): Long =
        try {
            // Any throwable is reported as 0 bytes, so a zero total cannot tell no traffic apart
            // from a failed query.
            nsm.querySummaryForDevice(networkType, null, start, end).let { it.rxBytes + it.txBytes }
        } catch (_: Throwable) {
            0L
        }

    private fun perApp(
        c: Context, nsm: NetworkStatsManager, networkType: Int, start: Long, end: Long
    ): List<AppUsage> {
        val stats: NetworkStats? = try {
            nsm.querySummary(networkType, null, start, end)
        } catch (_: Throwable) {
            null
        }
        if (stats == null) return emptyList()

        val byUid = HashMap<Int, Long>()
        val bucket = NetworkStats.Bucket()
        try {
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket)
                // Several buckets can carry the same UID, so rx+tx is added to a running total
                // instead of overwriting it.
                byUid[bucket.uid] = (byUid[bucket.uid] ?: 0L) + bucket.rxBytes + bucket.txBytes
            }
        } catch (_: Exception) {
            // keep the buckets read so far
        } finally {
            stats.close()
        }

        // Removes the UID_ALL entry so an aggregate row is not listed as an app.
        byUid.remove(NetworkStats.Bucket.UID_ALL)

        // UIDs with zero bytes are dropped, and the rest are labelled and sorted largest first.
        return byUid.filter { it.value > 0 }
            .map { (uid, bytes) ->
                val pkg = try {
                    // A UID shared by several packages keeps only the first one, and a failed
                    // lookup leaves pkg null.
                    c.packageManager.getPackagesForUid(uid)?.firstOrNull()
                } catch (_: Throwable) {
                    null
                }
                AppUsage(uid, pkg, labelForUid(c, uid, pkg), bytes)
            }
            .sortedByDescending { it.bytes }
    }

    // System buckets have no package; give them readable names.
    private fun labelForUid(c: Context, uid: Int, pkg: String?): String = when (uid) {
        // Special UIDs are matched before any package, so they keep fixed names. Otherwise the app
        // label is used, then the package name, then "uid N".
        NetworkStats.Bucket.UID_TETHERING -> "Hotspot / Tethering"
        NetworkStats.Bucket.UID_REMOVED -> "Uninstalled apps"
        Process.ROOT_UID -> "Root"
        Process.SYSTEM_UID -> "Android System"
        else -> if (pkg != null) labelFor(c, pkg) ?: pkg else "uid $uid"
    }

    fun mobileType(): Int = ConnectivityManager.TYPE_MOBILE
    fun wifiType(): Int = ConnectivityManager.TYPE_WIFI
}
