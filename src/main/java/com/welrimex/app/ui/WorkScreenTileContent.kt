package com.welrimex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared states are read, never written, so the title, colour and list always follow whatever the
 * reload last stored.
 */
class WorkScreenTileContent(
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            if (locked.value) "Work policy · locked" else "Work policy active",
            color = if (locked.value) WARN_RED else OK_GREEN,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // An empty list gets its own message, so the count line below always has n of at least 1.
        if (cappedLabels.value.isEmpty()) {
            Text(
                "Your organisation hasn't capped any apps yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // n picks the plural: 1 gives "1 work app", 3 gives "3 work apps".
            val n = cappedLabels.value.size
            Text(
                if (locked.value) "All $n work app${if (n != 1) "s" else ""} blocked on this phone:"
                else "$n work app${if (n != 1) "s" else ""} capped by your organisation:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            cappedLabels.value.forEach { label ->
                Text("•  $label", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
