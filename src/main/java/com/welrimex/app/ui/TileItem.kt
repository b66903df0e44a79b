/*
 * Renders the Fraud Shield locked card: a highlighted Tile stacks a bold title, a muted
 * description, the unlock button and a smaller muted footnote, with spacing set to 8 dp. The only
 * state it changes is unlockedState, which the button's callback sets to true.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrimex.app.entitlement.UnlockProButton
import com.welrimex.app.ui.components.Tile

/** Shield tile: upsell/lock card with the unlock button. */
@Composable
internal fun LazyItemScope.TileItem(unlockedState: MutableState<Boolean>) {
    Tile(highlight = true, spacing = 8.dp) {
        Text(
            "Fraud Shield Pro",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            "Check a suspicious link or SMS before you tap it, and spot fake/cloned banking apps. Privacy-true: nothing is read automatically \u2014 you choose exactly what to check.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // The callback is remembered without keys, so the same lambda survives recompositions and
        // keeps writing to the MutableState from the first composition; pass the same state object
        // every time.
        UnlockProButton(
            "fraud_shield",
            "Unlock Fraud Shield",
            remember { { unlockedState.value = true } }
        )
        Text(
            "Already on Welrimex Pro? It's included \u2014 this will show as unlocked.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
