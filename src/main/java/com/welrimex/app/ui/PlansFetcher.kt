/*
 * Suspending function object that asks BuyApi for the data plans of one fixed network and returns
 * just the plans list from that response.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import kotlinx.coroutines.CoroutineScope

/** Loads the data plans offered on [network]. */
class PlansFetcher(private val context: Context, private val network: String) :
    suspend (CoroutineScope) -> List<Plan> {
    override suspend fun invoke(scope: CoroutineScope): List<Plan> = BuyApi.fetchDataPlans(context, network).plans
}
