/*
 * Compose DisposableEffect result that detaches a lifecycle observer when the effect leaves
 * composition; the secondary constructor takes the owner's lifecycle.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    constructor(lifecycleOwner: LifecycleOwner, obs: LifecycleEventObserver) : this(lifecycleOwner.lifecycle, obs)

    /**
     * A null lifecycle makes disposal a no-op.
     */
    override fun dispose() { lifecycle?.removeObserver(obs) }
}
