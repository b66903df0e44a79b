/*
 * Composable chip content that shows the fixed preset amount, formatted by ngnInt, as a single
 * Text.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label inside a preset chip. */
class BalanceCardPresetLabel(private val preset: Int) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        // The RowScope argument is not used.
        Text(
            text = ngnInt(preset),
        )
    }
}
