/*
 * Starts a checkout by marking the shared phase Starting and storing the request's e-mail if it
 * has one. It then hands the rest to finishCheckout in a coroutine, so the caller returns at once.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.CheckoutRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Saves the e-mail if given and launches the checkout in the scope. */
internal class CheckoutStarter(
    private val scope: CoroutineScope,
    private val phase: MutableState<PayPhase>,
    private val context: Context,
) : (CheckoutRequest, String, String, Int?) -> Unit {
    override fun invoke(
        req: CheckoutRequest,
        networkLabel: String,
        productLabel: String,
        amount: Int?,
    ) {
        // Set before launching so the UI moves to Starting before the coroutine runs.
        phase.value = PayPhase.Starting
        req.email?.let { BuyApi.saveEmail(context, it) }
        scope.launch { finishCheckout(networkLabel, productLabel, req, amount, context, phase) }
    }
}
