/*
 * Checks the second value that spendCalculation returns for the mobile plan of each plan type. A
 * per-GB plan with a price and a flat plan give a number. A per-GB plan without a price, and an
 * unmetered plan even with prices set, give null.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.data.PlanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpendCalculationTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun spendOn(plan: Plan): Double? {
        // The plan is stored in PlanPrefs first, because spendCalculation reads it from there
        // rather than taking it as a parameter.
        PlanPrefs.setPlan(ctx, PlanPrefs.NET_MOBILE, plan)
        return runBlocking { spendCalculation(ctx) }.second
    }

    @Test
    fun spendFollowsThePlansPricing() {
        // A per-GB plan with a price gives 0.0 here, but the same plan with no price gives null,
        // so null means no spend can be worked out.
        assertEquals(0.0, spendOn(Plan(PlanType.PER_GB, pricePerGb = 350.0))!!, 0.0)
        assertEquals(null, spendOn(Plan(PlanType.PER_GB)))
        // A flat monthly plan gives its monthly price, 5000.0.
        assertEquals(5000.0, spendOn(Plan(PlanType.FLAT_MONTHLY, monthlyPrice = 5000.0))!!, 0.0)
        // Unmetered gives null even though both prices are set.
        assertEquals(null, spendOn(Plan(PlanType.UNMETERED, pricePerGb = 350.0, monthlyPrice = 5000.0)))
    }
}
