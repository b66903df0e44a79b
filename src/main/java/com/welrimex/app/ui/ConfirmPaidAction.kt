/*
 * Confirms payment for an awaiting order by closing the prompt and switching the phase to polling.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPaidAction(
    private val p: PayPhase,
    private val confirmingPaid: MutableState<Boolean>,
    private val phase: MutableState<PayPhase>,
) : () -> Unit {
    override fun invoke() {
        confirmingPaid.value = false
        // p must be PayPhase.Awaiting, or the cast throws.
        phase.value = PayPhase.Polling((p as PayPhase.Awaiting).order)
    }
}
