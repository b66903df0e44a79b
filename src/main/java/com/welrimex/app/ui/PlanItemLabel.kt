/*
 * Builds a plan's menu label from its label, a middle dot and its price formatted by ngnInt.
 */
package com.welrimex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrimex.app.payments.Plan

fun planItemLabel(plan: Plan): @Composable () -> Unit = { Text("${plan.label} · ${ngnInt(plan.priceNgn)}") }
