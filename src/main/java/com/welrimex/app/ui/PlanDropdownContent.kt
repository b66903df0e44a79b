/*
 * Fills the plan dropdown from plans. Each plan becomes an item labelled by planItemLabel, and
 * clicking it stores that plan in selectedPlan and closes planMenu.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

fun planDropdownContent(
  plans: MutableState<List<Plan>>,
  planMenu: MutableState<Boolean>,
  selectedPlan: MutableState<Plan?>,
): @Composable ColumnScope.() -> Unit = {
  if (plans.value.isEmpty()) {
    // With no plans, one placeholder item appears, and clicking it only closes the menu.
    DropdownMenuItem(text = { Text("No plans available right now") }, onClick = closePlanMenuItem(planMenu))
  }
  for (plan in plans.value) {
    DropdownMenuItem(
      text = planItemLabel(plan),
      onClick = selectPlanAndClose(plan, selectedPlan, planMenu),
    )
  }
}
