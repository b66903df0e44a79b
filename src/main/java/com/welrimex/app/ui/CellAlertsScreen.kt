/*
 * Shows a fixed break-in alerts page with a heading and a note that no USB detector is connected.
 * Nothing here reads detector state, so the note never changes.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.HushTopBar

/** Break-in alerts (DetailRoute.CellAlerts): LTE/GSM cells that appear nearby, reported by a USB detector. */
@Composable
fun CellAlertsScreen(onBack: (() -> Unit)? = null) {
    // onBack is passed to the top bar unchanged, including null.
    Scaffold(topBar = { HushTopBar("Break-in alerts", onBack) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("LTE/GSM cells that appear nearby", style = MaterialTheme.typography.titleMedium)
            Text("No USB detector connected. Plug one in to get alerts.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
