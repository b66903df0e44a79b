package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the lifecycle observer when the card leaves composition, so
 * re-visits don't stack observers that each fire their own refresh.
 */
class PremiumCardDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // A null lifecycle makes this a no-op; removal needs the very observer instance that was
        // added.
        lifecycle?.removeObserver(observer)
    }
}
