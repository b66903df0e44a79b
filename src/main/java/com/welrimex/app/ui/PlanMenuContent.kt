/*
 * Renders the entries of the data-plan dropdown from shared Compose state: one item per plan,
 * showing its label and its price passed through ngnInt, or a single placeholder item when the
 * list is empty. Picking a plan stores it as the selected plan and closes the menu by clearing the
 * shared menu flag.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

internal class PlanMenuContent(
    private val plans: MutableState<List<Plan>>,
    private val planMenu: MutableState<Boolean>,
    private val selectedPlan: MutableState<Plan?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty list shows only this placeholder because the loop below then adds nothing;
        // clicking it closes the menu and leaves any earlier selection unchanged.
        if (plans.value.isEmpty()) {
            DropdownMenuItem(
                text = {
                    Text(
                        text = "Plans unavailable — try later",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                onClick = { planMenu.value = false },
            )
        }
        plans.value.forEach { plan ->
            DropdownMenuItem(
                text = { Text("${plan.label} · ${plan.priceNgn.ngnInt()}") },
                onClick = {
                    selectedPlan.value = plan
                    planMenu.value = false
                },
            )
        }
    }
}
