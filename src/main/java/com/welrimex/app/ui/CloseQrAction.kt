/*
 * Hides the QR display by setting the shared show flag to false when invoked.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class CloseQrAction(
    private val showQrState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        this.showQrState.value = false
    }
}
