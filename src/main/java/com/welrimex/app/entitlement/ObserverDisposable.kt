/*
 * Lets a Compose disposable effect remove a lifecycle observer when it leaves; with a null
 * lifecycle, disposing does nothing.
 */
package com.welrimex.app.entitlement

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
