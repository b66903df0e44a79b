package com.welrimex.app.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Build
import android.telephony.SubscriptionManager

/**
 * ESTIMATE of how much of the device's mobile data goes to each SIM.
 *
 * The whole-device mobile byte counter is sampled (see [SimSampleWorker]) and each new
 * chunk of mobile bytes is attributed to whichever SIM was the data-default at that moment,
 * so the split is only as exact as the sampling interval.
 */
object SimUsageEstimator {
    private const val PREFS = "welrimex_simusage"
    private const val KEY_LAST = "last_total"
    private const val KEY_SINCE = "since"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Active data subId, or -1 if it can't be read. */
    @SuppressLint("MissingPermission")
    fun activeDataSubId(): Int = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SubscriptionManager.getActiveDataSubscriptionId()
        else @Suppress("DEPRECATION") SubscriptionManager.getDefaultDataSubscriptionId()
    }.getOrDefault(SubscriptionManager.INVALID_SUBSCRIPTION_ID)

    /**
     * Take one sample: compute the bytes moved since the last sample and add them to the SIM
     * that is the active data SIM now.
     */
    @Synchronized
    fun sample(c: Context) {
        // Whole-device mobile total.
        val total = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()
        // Each TrafficStats call returns -1 when unsupported, which makes the sum negative.
        // Nothing is stored then, not even the start time.
        if (total < 0) return // counter unsupported on this device

        // Reads and writes of the last total and per-SIM counters must not interleave.
        // @Synchronized keeps concurrent callers from counting the same delta twice.
        val p = prefs(c)
        val last = p.getLong(KEY_LAST, -1L)
        val ed = p.edit()

        if (p.getLong(KEY_SINCE, 0L) == 0L) ed.putLong(KEY_SINCE, System.currentTimeMillis())

        // The first sample has no baseline and only records the total, so bytes moved before it
        // are never counted.
        if (last >= 0) {
            // Counters reset on reboot; if the new total is lower, just take the new total.
            val delta = if (total >= last) total - last else total
            val sub = activeDataSubId()
            // If the data SIM is unreadable, the delta is dropped while the baseline still
            // advances, so those bytes are never attributed.
            if (delta > 0 && sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                val key = "sub_$sub"
                ed.putLong(key, p.getLong(key, 0L) + delta)
            }
        }
        ed.putLong(KEY_LAST, total)
        ed.apply()
    }

    /** Estimated bytes per subId since tracking began. */
    fun perSim(c: Context): Map<Int, Long> = prefs(c).all
        .filter { it.key.startsWith("sub_") && it.value is Long }
        .map { it.key.removePrefix("sub_").toInt() to it.value as Long }
        .toMap()

    /** When tracking began (0 = no samples yet). */
    fun trackingSince(c: Context): Long = prefs(c).getLong(KEY_SINCE, 0L)
}
