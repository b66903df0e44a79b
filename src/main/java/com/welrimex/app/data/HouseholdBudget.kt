package com.welrimex.app.data

import kotlin.math.roundToInt

/**
 * Household data-budget math. Usage is measured against a budget in GB.
 */
object HouseholdBudget {

    /**
     * Decimal gigabytes (10^9 bytes), not 2^30.
     */
    private const val GB = 1_000_000_000.0

    data class Status(
        val usedGb: Double,
        val budgetGb: Double,
        /** Percent of the budget used; never negative, may exceed 100. */
        val pct: Int,
        val hasBudget: Boolean,
    )

    /** Current consumption vs the active budget. */
    fun status(usedBytesThisWeek: Long, budgetGb: Double): Status {
        val used = usedBytesThisWeek / GB
        val hasBudget = budgetGb > 0
        /**
         * 1.5 GB used of a 2.0 GB budget gives 75. A budget of zero or less gives 0 and hasBudget
         * false.
         */
        val pct = if (hasBudget) ((used / budgetGb) * 100.0).roundToInt() else 0
        return Status(
            usedGb = used,
            budgetGb = budgetGb,
            pct = pct.coerceAtLeast(0),
            hasBudget = hasBudget,
        )
    }

    /**
     * Which of the 80 / 100 % bands were crossed between [prevPct] and [nowPct]:
     * crossed = prev<t && now>=t.
     * Empty when nothing new crossed (or usage never rose).
     */
    fun crossedThresholds(prevPct: Int, nowPct: Int): Set<Int> {
        val out = mutableSetOf<Int>()
        for (t in intArrayOf(80, 100)) {
            // A jump from 70 to 120 reports both 80 and 100. An unchanged or falling pct reports
            // neither.
            if (prevPct < t && nowPct >= t) out += t
        }
        return out
    }

    /**
     * Given a naira budget and a price-per-GB, how many GB that buys.
     */
    fun gbFromNaira(budgetNgn: Double, pricePerGb: Double): Double =
        if (pricePerGb > 0) budgetNgn / pricePerGb else 0.0
}
