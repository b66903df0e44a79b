/*
 * Starts a paid checkout for a SKU on the IO dispatcher, then reports the result through Compose
 * state. On success it stores the payment reference, logs the start and opens the payment tab; on
 * failure it shows an error in status.
 */
package com.welrimex.app.entitlement

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.analytics.Analytics
import com.welrimex.app.payments.BuyApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkoutAndRedirect(
    context: Context,
    sku: String,
    promo: MutableState<String>,
    busy: MutableState<Boolean>,
    pendingRef: MutableState<String?>,
    status: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        UnlockApi.checkout(
            context,
            sku,
            email = BuyApi.savedEmail(context),
            promoCode = promo.value.takeIf { it.isNotBlank() },
        )
    }
    // Cleared before branching, so busy resets on both success and failure.
    busy.value = false
    if (result.isSuccess) {
        pendingRef.value = result.ref
        Analytics.event(
            context, "premium_unlock_started",
            mapOf("sku" to sku, "promo" to (result.promoApplied ?: "")),
        )
        openPaymentTab(context, result.authorizationUrl!!)
    } else {
        // Falls back to a generic message when the failed result carries no error text.
        status.value = result.error ?: "Couldn't start the unlock."
    }
}
