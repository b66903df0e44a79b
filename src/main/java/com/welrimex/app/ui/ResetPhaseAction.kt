/*
 * Callback that puts the shared payment phase back to Idle.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ResetPhaseAction(
    private val phase: MutableState<PayPhase>,
) : () -> Unit {
    override fun invoke() {
        phase.value = PayPhase.Idle
    }
}
