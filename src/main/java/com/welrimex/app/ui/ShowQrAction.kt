/*
 * Callback that sets the shared showQr flag to true, so the QR card opens.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the QR card.
 */
class ShowQrAction(private val showQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showQr.value = true
    }
}
