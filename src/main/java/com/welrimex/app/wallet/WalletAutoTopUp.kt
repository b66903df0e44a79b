package com.welrimex.app.wallet

import android.content.Context
import com.welrimex.app.data.DataUsage

/**
 * RULE + QUIET TRIGGER. When enabled and this cycle's mobile data is at or above the threshold,
 * calls autotopup with a day-bucketed idempotency key. Attempts are throttled to one per
 * [MIN_GAP_MS].
 */
object WalletAutoTopUp {
    private const val PREFS = "hw_wallet"
    private const val KEY_ENABLED = "autotopup_enabled"
    private const val KEY_THRESHOLD_MB = "autotopup_threshold_mb"
    private const val KEY_LAST_TRIGGER_MS = "autotopup_last_trigger_ms"
    private const val MIN_GAP_MS = 6L * 3600_000L

    /** Cache the rule locally so the background trigger needs no network. */
    fun cacheRule(context: Context, enabled: Boolean, thresholdMb: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_THRESHOLD_MB, thresholdMb)
            .apply()
    }

    /** Never crashes the caller; the check and purchase run on a background thread. */
    fun maybeTrigger(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_ENABLED, false)) return
        val now = System.currentTimeMillis()
        // MIN_GAP_MS is 21_600_000 ms (6 h). A stamp that was never set reads as 0, so the first
        // check passes.
        if (now - prefs.getLong(KEY_LAST_TRIGGER_MS, 0L) < MIN_GAP_MS) return
        if (!DataUsage.hasUsageAccess(context)) return
        // A zero or negative threshold is raised to 1 MB, so zero usage never meets it.
        val thresholdMb = prefs.getInt(KEY_THRESHOLD_MB, 1024).coerceAtLeast(1)
        Thread {
            try {
                val usage = DataUsage.mobileUsage(context, 1)
                // Integer division floors, so 1023.9 MB counts as 1023 and stays below a 1024
                // threshold.
                if (usage.totalBytes / (1024L * 1024L) < thresholdMb) return@Thread
                // Whole UTC days since the epoch. For example, now = 172_800_000 gives day 2 and
                // key "auto2". Every attempt in the same UTC day sends the same key.
                val day = now / 86_400_000L
                WalletApi.autotopup(context, "auto$day")
                // Debounce only after the call returns — a failed attempt can retry sooner.
                prefs.edit().putLong(KEY_LAST_TRIGGER_MS, now).apply()
            } catch (_: Exception) {
                // Ignored; a later call retries.
            }
        }.start()
    }
}
