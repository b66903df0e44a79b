/*
 * Starts a "pro" checkout with the saved email on Dispatchers.IO. It then either stores the
 * returned ref in pendingRef and opens the payment tab, or shows the error in status, falling back
 * to a fixed message when none is given.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.entitlement.UnlockApi
import com.welrimex.app.entitlement.openPaymentTab
import com.welrimex.app.payments.BuyApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The unlock-button click handler, hoisted to a named `() -> Unit`: starts
 * a checkout and either opens the payment tab or shows the error.
 */
internal class PremiumCheckoutClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val context: Context,
    private val pendingRef: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // busy stays true from the click until the checkout call returns, whichever way it ends.
        busy.value = true
        status.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                UnlockApi.checkout(context, "pro", BuyApi.savedEmail(context))
            }
            busy.value = false
            if (result.isSuccess) {
                pendingRef.value = result.ref
                // A success without an authorization URL throws IllegalStateException here, after
                // pendingRef is already set.
                openPaymentTab(context, checkNotNull(result.authorizationUrl))
            } else {
                status.value = result.error ?: "Couldn't start the unlock."
            }
        }
    }
}
