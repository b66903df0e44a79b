package com.welrimex.app.entitlement

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.analytics.Analytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the payment once and, if the entitlement is now unlocked, clears the
 *  pending state and reports the unlock. */
internal suspend fun pollUnlock(
    context: Context,
    sku: String,
    onUnlocked: () -> Unit,
    ref: String,
    pendingRef: MutableState<String?>,
    status: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        UnlockApi.pollStatus(context, ref)
        Entitlement.refresh(context)
    }
    // The refresh above has already finished here, so a payment that just completed is seen as
    // unlocked.
    if (Entitlement.isUnlocked(context, sku)) {
        Analytics.event(context, "premium_unlock_completed", mapOf("sku" to sku))
        // Pending ref and status are cleared only on unlock; otherwise both are left as they were.
        pendingRef.value = null
        status.value = null
        onUnlocked()
    }
}
