/*
 * A highlighted lazy-list tile that shows a title, a description, an unlock button and a note for
 * existing Pro users. The only state it touches is the shared unlocked flag, which the button's
 * callback sets. A caller holding the same MutableState can react to that change.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrimex.app.entitlement.UnlockProButton
import com.welrimex.app.ui.components.Tile

internal class OptimizerTileItem(
    private val unlocked: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Tile(highlight = true, spacing = 8.dp) {
            Text("Smart Bundle Optimizer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "Finds the cheapest data plan for how much you ACTUALLY use — using live prices and your own usage, worked out on your device. See exactly what to buy and how much you'd save.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The callback only ever sets unlocked to true and never back to false. Whatever reads
            // that state decides what replaces this tile once the flag flips.
            UnlockProButton(sku = "optimizer", label = "Unlock Optimizer") { unlocked.value = true }
            Text(
                "Already on Welrimex Pro? It's included — this will show as unlocked.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
