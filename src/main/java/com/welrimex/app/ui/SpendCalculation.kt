package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.data.PlanType

/**
 * Cost of mobile data per the user's mobile plan: the measured mobile usage plus an
 * estimated cost (null when the plan has no price).
 */
suspend fun spendCalculation(context: Context): Pair<Long, Double?> {
    val usage = DataUsage.mobileUsage(context)
    val plan = PlanPrefs.plan(context, "mobile")
    val cost = when (plan.type) {
        // Decimal gigabytes: 2.5e9 bytes at 4.0 per GB costs 10.0. A price of zero or less gives
        // null.
        PlanType.PER_GB -> if (plan.pricePerGb > 0.0) (usage.totalBytes / 1e9) * plan.pricePerGb else null
        PlanType.FLAT_MONTHLY -> if (plan.monthlyPrice > 0.0) plan.monthlyPrice else null
        // Unmetered plans never get a cost.
        PlanType.UNMETERED -> null
    }
    return usage.totalBytes to cost
}
