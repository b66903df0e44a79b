package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the lifecycle observer when the effect leaves the composition.
internal class ObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * A null lifecycle makes this a no-op; removal needs the same observer instance.
     */
    override fun dispose() { lifecycle?.removeObserver(observer) }
}
