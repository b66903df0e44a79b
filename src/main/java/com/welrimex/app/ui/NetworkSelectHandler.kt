/*
 * Click handler for one network chip that records the chip's index as the selected network and
 * drops any chosen plan.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

internal class NetworkSelectHandler(
    private val index: Int,
    private val networkIdx: MutableIntState,
    private val selectedPlan: MutableState<Plan?>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the network that is already selected does nothing, so its plan stays chosen.
        if (networkIdx.intValue != index) {
            networkIdx.intValue = index
            selectedPlan.value = null
        }
    }
}
