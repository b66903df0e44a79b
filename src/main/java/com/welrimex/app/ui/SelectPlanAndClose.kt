/*
 * Returns a click callback that stores the plan in selectedPlan, then hides planMenu.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan

fun selectPlanAndClose(
  plan: Plan,
  selectedPlan: MutableState<Plan?>,
  planMenu: MutableState<Boolean>,
): () -> Unit = {
  selectedPlan.value = plan
  planMenu.value = false
}
