package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.CheckoutRequest
import com.welrimex.app.payments.CheckoutResult

/** Starts a checkout for the request. */
internal suspend fun checkoutResult(
    context: Context,
    req: CheckoutRequest,
): CheckoutResult = BuyApi.checkout(context, req)
