/*
 * Renders the Usage Access prompt into a column slot: a hero header, then a row of two buttons.
 * One hands off to the system Usage Access screen through OpenUsageAccessSettings; the other runs
 * RefreshUsageAccess, which writes a fresh check into the caller's hasUsage and bumps the shared
 * version counter. Because both states belong to the caller, any composable reading them
 * recomposes after that press.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.HeroHeader

// Intro tile asking the user to grant Usage Access.
internal class UsageTile(
    private val context: Context,
    private val hasUsage: MutableState<Boolean>,
    private val version: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    /**
     * columnScope is unused; the ColumnScope receiver only lets this class fill a column content slot.
     */
    @Composable override fun invoke(columnScope: ColumnScope) {
        HeroHeader("Take back your time", body = "Focus shows the time, data and ₦ each app really costs you — then helps you set limits and pauses. First, grant Usage Access (read on-device only).", icon = Icons.Filled.HourglassEmpty)
        // Top alignment keeps both buttons level when one label wraps onto more lines.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Equal weights split the row width evenly between the two buttons after the 8 dp gap.
            Button(onClick = OpenUsageAccessSettings(context), Modifier.weight(1f)) { Text("Open Usage Access settings") }
            // A new callback object is built on each recomposition, but it always holds the same
            // shared state objects.
            OutlinedButton(onClick = RefreshUsageAccess(context, hasUsage, version), Modifier.weight(1f)) { Text("I've enabled it") }
        }
    }
}
