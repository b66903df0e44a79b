/*
 * Renders a dialog body where the user switches apps in or out of an allow set. While apps.value
 * is empty it shows a spinner. Otherwise it shows a search field and a height-capped scrolling
 * list of the apps that match the query. Each switch reads its state from the caller's allow set,
 * and flipping it only passes the package name to onToggle. The caller must therefore update allow
 * before any switch visibly changes.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.ui.components.AppSearchField

@Composable
internal fun EssentialsDialogContent(
    onDismiss: () -> Unit,
    apps: State<List<FirewallApp>>,
    allow: Set<String>,
    onToggle: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            "Essentials (always allowed)",
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )

        // An empty list is read as still loading, so the spinner stays until apps.value becomes
        // non-empty.
        if (apps.value.isEmpty()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Loading apps…")
            }
        } else {
            // The query is remembered only inside this branch, so it resets to blank whenever the
            // list empties and the branch leaves composition.
            val searchState = remember { mutableStateOf("") }
            val search by searchState
            // The filtered list is recomputed only when the list or query changes. A blank query
            // such as "  " shows every app. The query "mail" matches the label "Gmail" and also
            // the package "com.x.mail".
            val visible = remember(apps.value, search) {
                if (search.isBlank()) apps.value
                else apps.value.filter { it.label.contains(search, ignoreCase = true) || it.pkg.contains(search, ignoreCase = true) }
            }
            AppSearchField(search, EssentialsQueryChange(searchState), Modifier.padding(horizontal = 8.dp))
            Spacer(Modifier.height(8.dp))

            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Rows are keyed by package name, which keeps row identity stable while filtering
                // and requires package names to be unique.
                items(visible, key = { it.pkg }) { a ->
                    val checked = a.pkg in allow
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp, horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppIconImage(packageName = a.pkg, contentDescription = a.label, modifier = Modifier.width(36.dp).height(36.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(a.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(a.pkg, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The new checked value is ignored, so onToggle must flip the package's
                        // membership in allow itself.
                        Switch(
                            checked = checked,
                            onCheckedChange = { onToggle(a.pkg) }
                        )
                    }
                }
            }
        }
        // The button sits outside the loading branch, so the dialog can be closed while apps are
        // still loading.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
    }
}
