package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.entitlement.Entitlement
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the cached entitlement and returns the result of the refresh.
 */
internal class PremiumEntitlementRefresh(private val context: Context) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Runs on the caller's dispatcher; the resume path wraps this call in Dispatchers.IO
        // instead.
        return Entitlement.refresh(context)
    }
}
