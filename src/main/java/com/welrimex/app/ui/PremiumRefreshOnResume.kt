package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.entitlement.UnlockApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The refresh-on-return sequence: poll the reference, refresh the cache,
 * and — if any SKU is now cached — mark the card unlocked and drop the
 * pending ref and status.
 */
internal class PremiumRefreshOnResume(
    private val context: Context,
    private val ref: String,
    private val unlocked: MutableState<Boolean>,
    private val pendingRef: MutableState<String?>,
    private val status: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Poll first so the refresh that follows reads the settled payment; both calls run off the
        // main thread.
        withContext(Dispatchers.IO) {
            UnlockApi.pollStatus(context, ref)
            Entitlement.refresh(context)
        }
        // Any cached SKU counts. When none is cached, pendingRef and status are kept so a later
        // resume polls again.
        if (Entitlement.cachedSkus(context).isNotEmpty()) {
            unlocked.value = true
            pendingRef.value = null
            status.value = null
        }
    }
}
