package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Clears the active thread when the effect leaves the composition.
 */
internal object ChatScreenDispose : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each effect run gets a fresh result, so every disposal clears the active thread once.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        ClearActiveThreadOnDispose()
}
