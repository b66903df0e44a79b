/*
 * Shows the rule editor's plan text. While selectedPlan is null it shows a prompt; otherwise it
 * shows the same label and price text that planItemLabel builds.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

fun ruleEditorPlanLabel(selectedPlan: MutableState<Plan?>): @Composable RowScope.() -> Unit = {
  val plan = selectedPlan.value
  Text(if (plan == null) "Choose the plan to auto-buy" else "${plan.label} · ${ngnInt(plan.priceNgn)}")
}
