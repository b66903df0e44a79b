/*
 * Callback that stores whichever plan the user picks in the shared selected-plan state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

internal class PlanSelectHandler(
    private val selectedPlan: MutableState<Plan?>,
) : (Plan) -> Unit {
    override fun invoke(p: Plan) {
        selectedPlan.value = p
    }
}
