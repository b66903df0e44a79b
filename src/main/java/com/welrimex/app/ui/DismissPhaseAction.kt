/*
 * Click handler that returns the shared payment phase to Idle.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class DismissPhaseAction(
    private val phase: MutableState<PayPhase>,
) : () -> Unit {
    override fun invoke() {
        phase.value = PayPhase.Idle
    }
}
