/*
 * Dispose result that unregisters the connectivity callback when the effect leaves composition. A
 * null manager is skipped, and any exception thrown while unregistering is swallowed.
 */
package com.welrimex.app.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class UnregisterCallback(
    private val scope: DisposableEffectScope,
    private val cm: ConnectivityManager?,
    private val cb: OnlineNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { cm?.unregisterNetworkCallback(cb) }
    }
}
