/*
 * A suspending function object that asks BuyApi.fetchDataPlans for plans.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.payments.BuyApi

import kotlinx.coroutines.CoroutineScope

internal class FetchPlansAction(
    private val context: Context,
    private val network: MutableState<String>,
) : suspend (CoroutineScope) -> BuyApi.PlansResult {
    /**
     * network.value is read when the function is invoked, not when the object is built, so a later
     * network selection changes the code sent.
     */
    override suspend fun invoke(scope: CoroutineScope): BuyApi.PlansResult =
        BuyApi.fetchDataPlans(context, network.value)
}
