/*
 * Checks Optimizer.rank and Optimizer.monthlyDemandGb on a fixed plan list. The airtime plan and
 * the plan with no size never appear in the expected rankings, so rank must leave both out.
 */
package com.welrimex.app.optimizer

import com.welrimex.app.payments.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptimizerTest {
    /**
     * Fills the other Plan arguments with fixed values, so only code, size, validity, price and
     * type vary between plans.
     */
    private fun plan(code: String, gb: Double?, days: Int?, price: Int, type: String = "data") =
        Plan("mtn", type, code, gb, days, price, "p", code)

    private val plans = listOf(
        plan("weekly-3gb", 3.0, 7, 1000),
        plan("monthly-10gb", 10.0, 30, 3500),
        plan("monthly-20gb", 20.0, 30, 5500),
        plan("airtime", 1.0, 30, 100, type = "airtime"),
        plan("unknown-size", null, 30, 500),
    )

    @Test
    fun ranksByMonthlyCostForTheDemandAndFiguresTheSaving() {
        val r = Optimizer.rank(usageGb = 12.0, currentMonthlyNgn = 9000, plans = plans)
        // 3 GB weekly is rebought five times by validity (5,000), below 20 GB once (5,500) and 10 GB twice (7,000).
        assertEquals(listOf("weekly-3gb", "monthly-20gb", "monthly-10gb"), r.recommendations.map { it.plan.packageCode })
        // Five comes from 30 days over a 7-day validity rounded up (4.3 → 5), which is more than
        // the four buys 12 GB needs at 3 GB each. The saving is 9,000 − 5,000 = 4,000.
        assertEquals(5, r.recommendations[0].buysPerMonth)
        assertEquals(4000, r.monthlySavingsNgn)
    }

    @Test
    fun withoutUsageRanksByPricePerGbAndHasNoSaving() {
        val r = Optimizer.rank(usageGb = 0.0, currentMonthlyNgn = 9000, plans = plans)
        // With no usage the order follows ₦ per GB: 5,500/20 = 275, then 1,000/3 ≈ 333, then
        // 3,500/10 = 350.
        assertEquals(listOf("monthly-20gb", "weekly-3gb", "monthly-10gb"), r.recommendations.map { it.plan.packageCode })
        assertNull(r.monthlySavingsNgn)
    }

    @Test
    fun demandIsTheActiveDayMedianNeverBelowTheBaseline() {
        val days = listOf(1_000_000L, 200_000_000L, 300_000_000L, 100_000_000L)
        // 6.0 is the median of the three larger days (200,000,000 bytes) times 30, in units of 10⁹
        // bytes. Counting the 1,000,000-byte day would give a median of 150,000,000 and a result
        // of 4.5.
        assertEquals(6.0, Optimizer.monthlyDemandGb(2.0, days), 1e-9)
        assertEquals(8.0, Optimizer.monthlyDemandGb(8.0, days), 1e-9)
        assertEquals(3.0, Optimizer.monthlyDemandGb(3.0, listOf(1_000L)), 1e-9)
    }
}
