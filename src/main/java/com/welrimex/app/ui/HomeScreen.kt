/*
 * Builds the home screen as a scrolling list with a mobile-data spend tile, two action tiles, and
 * then whatever items HomeScreenLazyColumnContent adds. Usage access is checked once. When it is
 * granted, spendCalculation runs on a background dispatcher, and its (bytes, cost) pair replaces
 * the starting (0, null). Formatting helpers turn that pair into naira or data-size text. The
 * screen only navigates through the onDetail and onTab callbacks.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.welrimex.app.data.DataUsage
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.ui.components.StatTile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(onDetail: (DetailRoute) -> Unit, onTab: (Int) -> Unit) {
    val ctx = LocalContext.current
    // Because remember has no keys, access is read only on first composition. Access granted later
    // is seen only after the screen leaves composition and comes back.
    val hasAccess = remember { DataUsage.hasUsageAccess(ctx) }
    // The 30-day spend loads off the main thread (the screen shows first, the figure fills in).
    val month by produceState<Pair<Long, Double?>>(0L to null, hasAccess) {
        // produceState is keyed on hasAccess, so it restarts if that value changes. Without
        // access, no calculation runs and the pair stays (0, null).
        value = if (!hasAccess) 0L to null
        else withContext(Dispatchers.Default) { spendCalculation(ctx) }
    }
    val (bytes, cost) = month

    Scaffold(
        topBar = {
            HushTopBar(
                "Welrimex",
                actions = { IconButton(onClick = { onDetail(DetailRoute.Settings) }) { Icon(Icons.Outlined.Settings, null) } },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // Picks the headline. It shows a dash without access, naira when a cost exists,
                // and otherwise the data size alone.
                val line = when {
                    !hasAccess -> "—"
                    cost != null -> naira(cost)
                    else -> gb(bytes)
                }
                // Follows the same three cases. While loading with access, the pair is still (0,
                // null), so the tile briefly reads "0 KB" with "0 KB used · set ₦/GB in Data".
                val sub = if (!hasAccess) "Grant Usage Access in Data to see your spend in ₦"
                          else if (cost != null) "${gb(bytes)} used" else "${gb(bytes)} used · set ₦/GB in Data"
                StatTile("Mobile data · last 30 days", line, subtitle = sub)
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Weight 1f on both tiles splits the row width equally after the 10dp gap.
                    ActionTile(Modifier.weight(1f), "Find blockers", Icons.Outlined.AutoAwesome) { onDetail(DetailRoute.Scan) }
                    ActionTile(Modifier.weight(1f), "Block sites", Icons.Outlined.Block) { onTab(Tab.GUARD) }
                }
            }
            // Invokes the returned content with this list scope, so its items follow the two above
            // in the same column.
            HomeScreenLazyColumnContent(hasAccess, cost, bytes, onTab, onDetail).invoke(this)
        }
    }
}

@Composable
private fun ActionTile(modifier: Modifier, label: String, icon: ImageVector, onClick: () -> Unit) {
    Tile(modifier, onClick = onClick, radius = 18.dp, padding = 10.dp) {
        Icon(icon, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}

private fun greeting(): String {
    // Uses the device's default time zone. Hours 0–11 give morning, 12–16 afternoon, and 17–23
    // evening.
    val h = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
    return when {
        h < 12 -> "Good morning"
        h < 17 -> "Good afternoon"
        else -> "Good evening"
    }
}

/** Whole naira with thousands separators, e.g. 12725 → "₦12,725". */
private fun naira(v: Double): String = "₦${"%,d".format(v.toLong())}"

/** Human data size from bytes, e.g. 5_000_000_000 → "5.00 GB". */
private fun gb(bytes: Long): String = when {
    // Thresholds are decimal, not powers of 1024, and %.0f rounds. For example, 1_500_000 gives "2
    // MB" and 0 gives "0 KB".
    bytes >= 1_000_000_000L -> "%.2f GB".format(bytes / 1e9)
    bytes >= 1_000_000L -> "%.0f MB".format(bytes / 1e6)
    else -> "%.0f KB".format(bytes / 1e3)
}
