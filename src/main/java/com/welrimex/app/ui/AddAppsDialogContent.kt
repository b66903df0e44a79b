/*
 * Renders a dialog body for choosing which apps are managed: a loading row while the app list is
 * empty, otherwise a searchable, scrollable list with one switch per app, and a Done button in
 * both cases. The app list is read from a State, so the dialog recomposes when loading finishes,
 * while the managed set is a fixed snapshot passed in at construction. Switch changes go out
 * through onToggle with the package name and the requested value, and onDismiss closes the dialog.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.ui.components.AppSearchField

class AddAppsDialogContent(
    private val apps: State<List<FirewallApp>>,
    private val managed: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Manage which apps?", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
            // An empty list shows the spinner, so a load that yields no apps stays on this loading
            // row.
            if (apps.value.isEmpty()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(12.dp)); Text("Loading apps…")
                }
            } else {
                // The query is remembered only inside this branch, so it resets if the list
                // becomes empty again.
                var query by remember { mutableStateOf("") }
                val list = apps.value
                // Match the query against both the label and the package name.
                val filtered = remember(list, query) { if (query.isBlank()) list else list.filter { it.label.contains(query, true) || it.pkg.contains(query, true) } }
                AppSearchField(query, { query = it }, Modifier.padding(horizontal = 8.dp))
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Rows are keyed by package name so each keeps its identity as the filter
                    // changes; a switch reads the managed snapshot, so it flips only when the
                    // caller supplies an updated set.
                    items(filtered, key = { it.pkg }) { item -> ListItem(headlineContent = { Text(item.label) }, supportingContent = { Text(item.pkg, style = MaterialTheme.typography.bodySmall) }, leadingContent = { AppIconImage(item.icon, item.pkg, Modifier.size(36.dp)) }, trailingContent = { Switch(item.pkg in managed, { onToggle(item.pkg, it) }) }) }
                }
            }
            TextButton(onDismiss, Modifier.align(Alignment.End)) { Text("Done") }
        }
    }
}
