/*
 * Loads release notes once in the background and shows a spinner, an error, an empty message or
 * one tile per release.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.update.ChangeEntry
import com.welrimex.app.update.ChangelogApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What's new: every release's notes from [ChangelogApi]. */
@Composable
fun ChangelogScreen(onBack: () -> Unit) {
    // Kept apart from entries because a null entries value means the fetch failed once loading is
    // over.
    var loading by remember { mutableStateOf(true) }
    var entries by remember { mutableStateOf<List<ChangeEntry>?>(null) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, and loading is cleared only after the fetch
        // returns.
        entries = withContext(Dispatchers.IO) { ChangelogApi.fetch() }
        loading = false
    }
    Scaffold(topBar = { HushTopBar("What's new", onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val list = entries
            // Loading is checked first, so the null held before the fetch shows the spinner rather
            // than the error.
            when {
                loading -> item { CircularProgressIndicator() }
                list == null -> item { Text("Couldn't load the release notes. Check your connection.") }
                list.isEmpty() -> item { Text("No release notes yet.") }
                else -> items(list) { e -> Tile(title = "v${e.versionName}", description = e.releasedAt) { Text(e.changelog) } }
            }
        }
    }
}
