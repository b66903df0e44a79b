/*
 * A lazy-list item that shows a StatTile built from two shared states: usage in GB and an optional
 * current monthly cost.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrimex.app.ui.components.StatTile

internal class UsageStatItem(
    private val usageGb: MutableState<Double>,
    private val currentMonthly: MutableState<Int?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        StatTile(
            label = "Your mobile data · last 30 days",
            primary = if (usageGb.value > 0) gbStr(usageGb.value) else "—",
            subtitle = currentMonthly.value?.let { "≈ ${it.ngnInt()}/mo on your current plan" }
                ?: "Set your ₦/GB on the Data tab to see savings",
        )
    }
}
