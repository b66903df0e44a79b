/*
 * Fills the locked Wallet Pro tile with a bold title, a muted description and an unlock button,
 * whose callback only increments the shared refreshKey.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.welrimex.app.entitlement.UnlockProButton

internal class TileContent(private val refreshKey: MutableState<Int>) : @Composable() ((ColumnScope) -> Unit) {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        Text(
                  "Wallet Pro",
                  style = MaterialTheme.typography.titleMedium,
                  fontWeight = FontWeight.Bold,
                )
                // The onSurfaceVariant colour from the theme makes the description read as
                // secondary to the bold title above it.
                Text(
                  "Auto-buy your usual plan from your wallet when mobile data runs low — no card re-entry. Funding and manual spend stay free.",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
                )
                // remember keeps one callback instance across recompositions, so it keeps
                // incrementing the refreshKey that was passed on first composition.
                UnlockProButton("wallet_pro", "Unlock Wallet Pro", remember {
                                                                       UnlockProRefreshCallback(refreshKey)
                                                                   })
            }
}
