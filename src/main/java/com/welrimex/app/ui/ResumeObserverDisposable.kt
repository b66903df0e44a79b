package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the OnResume lifecycle observer when the effect is disposed.
internal class ResumeObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would stay on the owner's lifecycle after the effect is
        // disposed.
        owner.lifecycle.removeObserver(observer)
    }
}
