/*
 * Second half of checkout, run inside a coroutine. It calls the checkout API off the main thread,
 * then writes the outcome into the shared phase: Awaiting with a pending order, or Failed with a
 * message.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.payments.CheckoutRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the checkout, then opens the payment page or moves to a failure. */
internal suspend fun finishCheckout(
    networkLabel: String,
    productLabel: String,
    req: CheckoutRequest,
    amount: Int?,
    context: Context,
    phase: MutableState<PayPhase>,
) {
    // Only the network call runs on Dispatchers.IO, and the phase is written after resuming on the
    // caller's dispatcher.
    val result = withContext(Dispatchers.IO) { checkoutResult(context, req) }
    if (result.isSuccess) {
        // The amount prefers the server's amountNgn and falls back to the caller's value, which
        // may also be null.
        val order =
            PendingOrder(
                ref = result.ref!!,
                networkLabel = networkLabel,
                productLabel = productLabel,
                recipient = req.recipient,
                amountNgn = result.amountNgn ?: amount,
            )
        Analytics.event(context, "order_started")
        val opened = openPaymentPage(context, result.authorizationUrl!!)
        phase.value =
            if (opened) {
                PayPhase.Awaiting(order)
            } else {
                PayPhase.Failed("Couldn't open the payment page. Please try again.")
            }
    } else {
        phase.value = PayPhase.Failed(result.error ?: "Couldn't start checkout.")
    }
}
