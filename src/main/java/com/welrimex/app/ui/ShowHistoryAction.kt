/*
 * Sets the shared history flag that BuyScreenBackAction clears again.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ShowHistoryAction(
    private val showHistory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHistory.value = true
    }
}
