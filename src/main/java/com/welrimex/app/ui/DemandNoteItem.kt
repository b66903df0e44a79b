/*
 * A lazy-list item that renders one small, muted note built from the current value of a shared
 * Double state.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DemandNoteItem(
    private val demandGb: MutableState<Double>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading demandGb.value during composition makes this note recompose whenever that state
        // changes; gbStr formats the number.
        Text(
            "Sized to your typical ~${gbStr(demandGb.value)}/month — a quiet week or Wi-Fi stretch won't shrink your plan below what you normally use.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
