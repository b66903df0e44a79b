/*
 * Writes connectivity events into shared Compose state, so anything reading that state recomposes
 * when they arrive.
 */
package com.welrimex.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.BuyApi

/** Keeps the online flag in step with connectivity changes. */
class OnlineNetworkCallback internal constructor(
    private val onlineState: MutableState<Boolean>,
    private val context: Context,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Any network becoming available marks the app online.
     */
    override fun onAvailable(n: Network) { onlineState.value = true }
    /**
     * Losing one network need not mean being offline, so the flag is rechecked through
     * BuyApi.isOnline instead of being set to false.
     */
    override fun onLost(n: Network) { onlineState.value = BuyApi.isOnline(context) }
    override fun onUnavailable() { onlineState.value = false }
}
