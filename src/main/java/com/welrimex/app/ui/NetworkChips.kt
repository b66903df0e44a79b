/*
 * Draws one Material 3 filter chip per entry in BuyApi.NETWORKS, in a flow row that wraps with 8
 * dp gaps horizontally and vertically. A chip shows as selected when its position equals the
 * shared network index. Tapping a chip goes through NetworkSelectHandler, which updates that index
 * and clears the chosen plan.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan

internal class NetworkChips(
    private val networkIdx: MutableIntState,
    private val selectedPlan: MutableState<Plan?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BuyApi.NETWORKS.forEachIndexed { i, (_, name) ->
                val sel = i == networkIdx.intValue
                // Only the second component of each network entry is read, as the chip's label.
                FilterChip(
                    selected = sel,
                    onClick = remember(i) { NetworkSelectHandler(i, networkIdx, selectedPlan) },
                    label = { FilterChipLabel(name)() },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                        selectedLabelColor = MaterialTheme.colorScheme.primary,
                    ),
                )
            }
        }
    }
}
