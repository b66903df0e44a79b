package com.welrimex.app.optimizer

import com.welrimex.app.payments.Plan
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Plan optimizer: estimate how much data a user needs per month and rank data plans
 * by monthly cost and value (NGN per GB). Pure functions.
 *
 * Two jobs:
 *  1. [monthlyDemandGb] — estimate required monthly data from the 30-day trailing baseline,
 *     lifted by the median of active days.
 *  2. [rank] — compute how many purchases of each bundle cover a 30-day month and order the
 *     bundles (cheapest month first when usage is known, otherwise cheapest per GB).
 */
object Optimizer {

    private const val MONTH_DAYS = 30.0
    private const val ACTIVE_DAY_FLOOR_BYTES = 5_000_000L // ignore days below this (idle/off-mobile)

    /**
     * @param trailing30Gb mobile GB used over the last 30 days (the baseline).
     * @param dailyMobileBytes recent days' mobile bytes, used to take an active-day median
     *   so idle days don't drag the estimate down.
     * @return estimated required GB for a 30-day month (never below [trailing30Gb]).
     */
    fun monthlyDemandGb(
        trailing30Gb: Double,
        dailyMobileBytes: List<Long>,
    ): Double {
        // A day must be strictly above 5 MB to count. Sorting prepares the list for the median.
        val active = dailyMobileBytes.filter { it > ACTIVE_DAY_FLOOR_BYTES }.sorted()
        if (active.isEmpty()) return trailing30Gb
        // For an even count this takes the upper middle value. Bytes are converted with decimal
        // GB: a median of 200_000_000 bytes is 0.2 GB, or 6 GB per 30-day month.
        val medianDaily = active[active.size / 2] / 1e9
        val demand = medianDaily * MONTH_DAYS
        // floor at the observed baseline: observed use is a lower bound on what's needed
        return maxOf(trailing30Gb, demand)
    }

    data class Recommendation(
        val plan: Plan,
        /** Price per GB of this bundle. */
        val pricePerGbNgn: Int,
        /** How many times this bundle is bought per 30-day month to cover the usage. */
        val buysPerMonth: Int,
        /** Monthly cost = priceNgn × buysPerMonth. */
        val monthlyCostNgn: Int,
        /** True if a single purchase of this bundle covers the usage for the month. */
        val coversInOne: Boolean,
    )

    data class Result(
        val usageGb: Double,
        /** The user's current monthly data spend, if known; null when unknown. */
        val currentMonthlyNgn: Int?,
        /** Best-ranked bundle first. */
        val recommendations: List<Recommendation>,
    ) {
        /**
         * This is null when no plan passed the filter or the limit is 0.
         */
        val best: Recommendation? get() = recommendations.firstOrNull()

        /** Monthly saving of best vs current spend; null when usage or spend is unknown or
         *  there's no saving. */
        val monthlySavingsNgn: Int?
            get() = if (usageGb <= 0.0) null
            else currentMonthlyNgn?.let { current ->
                (current - (best ?: return null).monthlyCostNgn).takeIf { it > 0 }
            }
    }

    fun rank(
        usageGb: Double,
        currentMonthlyNgn: Int?,
        plans: List<Plan>,
        limit: Int = 4,
    ): Result {
        val candidates = plans.filter {
            // A null sizeGb counts as 0 and is filtered out, so the `!!` below cannot fail.
            it.type == "data" && (it.sizeGb ?: 0.0) > 0.0 && it.priceNgn > 0
        }
        // Zero, negative or NaN usage switches to per-GB ranking with one buy each.
        val hasUsage = usageGb > 0.0
        val recs = candidates.map { p ->
            val size = p.sizeGb!!
            // A missing validity counts as 30 days. The floor of 1 keeps the division below
            // finite.
            val days = (p.days ?: 30).coerceAtLeast(1)
            // The value is rounded to whole NGN: 1000 NGN for 1.5 GB gives 667.
            val pricePerGb = (p.priceNgn / size).roundToInt()
            // throughput cover: enough bundles-per-30-days to meet demand
            val byData = if (hasUsage) ceil(usageGb / size).toInt() else 1
            // validity cover: shorter-dated bundles must be rebought to last the month
            val byDays = if (hasUsage) ceil(MONTH_DAYS / days).toInt() else 1
            // The larger of the two covers wins. With 10 GB of usage, a 3 GB bundle valid 7 days
            // needs 4 buys by data and 5 by days, so 5.
            val buys = max(max(byData, byDays), 1)
            Recommendation(
                plan = p,
                pricePerGbNgn = pricePerGb,
                buysPerMonth = buys,
                monthlyCostNgn = p.priceNgn * buys,
                coversInOne = buys == 1 && (!hasUsage || (size >= usageGb && days >= 28)),
            )
        }
        // With real demand: cheapest month first; per-GB and larger size break ties.
        // Without usage: per-GB first, then bundle price.
        val ordered = if (hasUsage) {
            recs.sortedWith(
                compareBy<Recommendation> { it.monthlyCostNgn }
                    .thenBy { it.pricePerGbNgn }
                    .thenBy { -(it.plan.sizeGb ?: 0.0) },
            )
        } else {
            recs.sortedWith(compareBy<Recommendation> { it.pricePerGbNgn }.thenBy { it.plan.priceNgn })
        }
        // Usage is reported as 0 when unknown, which makes monthlySavingsNgn null.
        return Result(
            usageGb = if (hasUsage) usageGb else 0.0,
            currentMonthlyNgn = currentMonthlyNgn,
            recommendations = ordered.take(limit),
        )
    }
}
