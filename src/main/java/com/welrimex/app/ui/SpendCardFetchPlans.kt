/*
 * Returns a suspend block that asks BuyApi for the network's data plans and yields only the plans
 * list.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import kotlinx.coroutines.CoroutineScope

fun spendCardFetchPlans(context: Context, network: String): suspend CoroutineScope.() -> List<Plan> = {
  BuyApi.fetchDataPlans(context, network).plans
}
