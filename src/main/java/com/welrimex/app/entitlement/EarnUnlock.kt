/*
 * Redeems earnings for a SKU on the IO dispatcher, then refreshes entitlement and checks it,
 * reporting progress and errors through caller-owned Compose state.
 */
package com.welrimex.app.entitlement

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.analytics.Analytics
import com.welrimex.app.earn.EarnApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockWithEarnings(
    context: Context, sku: String, onUnlocked: () -> Unit,
    redeeming: MutableState<Boolean>, pendingRef: MutableState<String?>,
    status: MutableState<String?>,
) {
    val r = withContext(Dispatchers.IO) { EarnApi.redeem(context, sku) }
    // A failed redeem stops here, showing the returned error or a fallback message.
    if (!r.ok) {
        redeeming.value = false
        status.value = r.error ?: "Couldn't unlock with earnings."
        return
    }
    val now = withContext(Dispatchers.IO) {
        Entitlement.refresh(context)
        Entitlement.isUnlocked(context, sku)
    }
    redeeming.value = false
    // Redeem success alone isn't trusted; only the refreshed entitlement check fires onUnlocked.
    if (now) {
        Analytics.event(context, "premium_unlock_completed", mapOf("sku" to sku, "via" to "earn"))
        pendingRef.value = null; status.value = null
        onUnlocked()
    } else {
        status.value = "Unlock didn't apply \u2014 please try again."
    }
}
