/*
 * Forwards a tab switch to the caller, then clears the selected plan, so no plan stays chosen
 * after switching tabs.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

internal class TabChangeHandler(
    private val onTab: (Int) -> Unit,
    private val selectedPlan: MutableState<Plan?>,
) : (Int) -> Unit {
    override fun invoke(tabIndex: Int) {
        onTab(tabIndex); selectedPlan.value = null
    }
}
