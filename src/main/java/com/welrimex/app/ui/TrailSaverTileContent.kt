/*
 * Supplies the column content for the Trail Saver tile: a bold title over a short privacy
 * description.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The title uses titleMedium in bold, and the description uses bodyMedium in onSurfaceVariant so
 * it reads as secondary text. The description is three string literals joined with +, and each of
 * the first two ends in a space so the words don't run together.
 */
val TrailSaverTileContent: @Composable ColumnScope.() -> Unit = {
    Text("Trail Saver", fontWeight = FontWeight.Bold,
         style = MaterialTheme.typography.titleMedium)
    Text(
        "Record where you go (kept on this phone only), or share your live journey " +
            "with someone you trust so they can see you're safe. Your route never " +
            "leaves your phone unless you start a share.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
