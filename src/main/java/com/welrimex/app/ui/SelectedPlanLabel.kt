/*
 * Shows the chosen plan's label and ngnInt price, or a prompt when none is chosen; it reads the
 * shared selection, so it recomposes when the picker changes it.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

internal class SelectedPlanLabel(
    private val selectedPlan: MutableState<Plan?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val plan = selectedPlan.value
        Text(plan?.let { "${it.label} · ${it.priceNgn.ngnInt()}" } ?: "Choose a data plan")
    }
}
