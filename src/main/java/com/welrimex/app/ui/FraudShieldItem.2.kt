package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrimex.app.ui.components.ListRowTile

// Fraud Shield row.
// Subtitle: "Check links & SMS · spot fake bank apps".
internal class FraudShieldItem(private val onDetail: (DetailRoute) -> Unit) {
    /**
     * Draws one lazy-list row that opens the Fraud Shield detail when tapped.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val icon = Icons.Filled.GppMaybe
        // Keyed on onDetail, so recomposition reuses one click object until the callback changes.
        val onClick = remember(onDetail) { FraudShieldClick(onDetail) }
        ListRowTile(
            title = "Fraud Shield",
            subtitle = "Check links & SMS · spot fake bank apps",
            icon = icon,
            onClick = onClick,
        )
    }
}
