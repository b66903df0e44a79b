/*
 * Unwinds the buy screen one level per back press: history closes first, a non-idle phase returns
 * to Idle, and only an idle screen calls onBack.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class BuyScreenBackAction(
    private val onBack: () -> Unit,
    private val showHistory: MutableState<Boolean>,
    private val phase: MutableState<PayPhase>,
) : () -> Unit {
    override fun invoke() {
        if (showHistory.value) {
            showHistory.value = false
        } else if (phase.value is PayPhase.Idle) {
            onBack()
        } else {
            phase.value = PayPhase.Idle
        }
    }
}
