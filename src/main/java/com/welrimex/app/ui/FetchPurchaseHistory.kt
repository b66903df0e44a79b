/*
 * Suspends while BuyApi loads this context's purchase history, returning the list unchanged.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.OrderState

internal suspend fun fetchPurchaseHistory(context: Context): List<OrderState> {
    return BuyApi.fetchHistory(context)
}
