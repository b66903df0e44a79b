/*
 * Builds a highlighted tile with a title, a description of what Advanced rules do, an unlock
 * button and a note for existing Pro users. The button's callback writes true into the shared
 * unlocked state.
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

// Upgrade tile shown while Advanced rules are still locked.
@Composable
fun LazyItemScope.AdvancedRulesTileItem(unlocked: MutableState<Boolean>) {
    Tile(highlight = true, spacing = 8.dp) {
        Text(
            "Advanced data rules",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text("Block heavy apps automatically — only on mobile data, or only at certain times — so your bundle isn't burned by backups, updates and video you didn't ask for. The free firewall (block apps, block trackers, Survival mode) stays free.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // "advanced_rules" and the label are passed through to UnlockProButton. Writing true to
        // the MutableState makes every composable that reads the flag recompose with the unlocked
        // value.
        UnlockProButton("advanced_rules", "Unlock Advanced rules") { unlocked.value = true }
        Text(
            "Already on Welrimex Pro? It's included — this will show as unlocked.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
