/*
 * Renders a full-width two-option toggle labelled Data and Airtime, with the option at the current
 * tab index marked. Tab changes go through TabChangeHandler, which forwards the new index and then
 * clears the selected plan.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welrimex.app.payments.Plan
import com.welrimex.app.ui.components.SegmentedToggle

internal class SegmentedTabItem(
    private val tab: Int,
    private val onTab: (Int) -> Unit,
    private val selectedPlan: MutableState<Plan?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The item scope argument is not read.
        SegmentedToggle(
            listOf("Data", "Airtime"),
            tab,
            remember(onTab) { TabChangeHandler(onTab, selectedPlan) },
            Modifier.fillMaxWidth(),
        )
    }
}
