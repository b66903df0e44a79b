/*
 * Compose calls dispose when the effect leaves composition, and this resets NearbyController's
 * active thread to null.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welrimex.app.nearby.NearbyController

internal class ClearActiveThreadOnDispose : DisposableEffectResult {
    override fun dispose() {
        NearbyController.setActiveThread(null)
    }
}
