/*
 * Renders a status message as a full-width row of muted body text. It holds only the string, so a
 * new message needs a new instance.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class WalletStatusItemContent(private val msg: String) : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // fillMaxWidth lets the text wrap across the whole row.
        Text(msg,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium,
              modifier = Modifier.fillMaxWidth(),
            )
        }
}
