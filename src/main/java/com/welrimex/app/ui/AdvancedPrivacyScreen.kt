/*
 * Builds the Advanced Privacy settings screen. The screen keeps an entitlement flag and the
 * blocked and allowed host sets as remembered Compose state, refreshes the flag once on entry, and
 * passes all of that state to AdvancedPrivacyListContent, which fills the lazy list. The locked
 * tile, export tile, host rows and shared text lambdas are pieces of that list, and reload
 * re-reads both host sets from FirewallPrefs into the same state objects. Export writes the
 * current ConnectionLog snapshot to a cache file and offers it through a share chooser with a
 * FileProvider URI.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.entitlement.UnlockProButton
import com.welrimex.app.firewall.ConnectionLog
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.LogExport
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import java.io.File

/**
 * Advanced Privacy: manage the host blocklist/allow-list and export the VPN
 * activity log (CSV/JSON). Entitlement-gated.
 */
@Composable
fun AdvancedPrivacyScreen(onBack: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // The first value is read synchronously so the first frame already shows the locked or
    // unlocked layout. The effect below may then replace it.
    val unlocked = remember { mutableStateOf(Entitlement.isUnlocked(ctx, "advanced_privacy")) }
    val blocks = remember { mutableStateOf(FirewallPrefs.hostBlock(ctx)) }
    val allows = remember { mutableStateOf(FirewallPrefs.hostAllow(ctx)) }
    val newHost = remember { mutableStateOf("") }

    // Keyed on Unit, so this runs once each time the screen enters composition. After refresh
    // returns, the flag is read again and overwrites the cached value from before the refresh.
    LaunchedEffect(Unit) {
        Entitlement.refresh(ctx)
        unlocked.value = Entitlement.isUnlocked(ctx, "advanced_privacy")
    }
    Scaffold(topBar = { HushTopBar("Advanced privacy", onBack = onBack) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = AdvancedPrivacyListContent(unlocked, ctx, newHost, blocks, allows),
        )
    }
}

/**
 * Assigning fresh sets to both states makes every composable that reads them recompose with the
 * persisted rules.
 */
internal fun reload(ctx: Context, blocks: MutableState<Set<String>>, allows: MutableState<Set<String>>) { blocks.value = FirewallPrefs.hostBlock(ctx); allows.value = FirewallPrefs.hostAllow(ctx) }

@Composable
internal fun AdvancedPrivacyLockedContent(unlocked: MutableState<Boolean>) {
                    Tile(title = "Welrimex Plus required",
                         description = "Custom host block/allow lists and VPN activity-log export are part of Welrimex Plus.") {
                        // A successful unlock flips the shared flag directly, so the screen
                        // switches to the unlocked list without waiting for another entitlement
                        // refresh.
                        UnlockProButton("advanced_privacy", "Unlock Advanced privacy") { unlocked.value = true }
                    }
}

@Composable
internal fun AdvancedPrivacyExportContent(ctx: Context) {
            Tile(title = "Activity log", description = "Export what your on-device VPN saw (app · host · time · action). Local to your device."
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only "json" selects JSON content in exportLog, and every other string
                    // produces CSV.
                    TextButton(onClick = { exportLog(ctx, "csv") }) { Text("Export CSV") }
                    TextButton(onClick = { exportLog(ctx, "json") }) { Text("Export JSON") }
                }
            }
}

/**
 * The lambdas are held as vals of an object, so each list item reuses the same instance across
 * recompositions.
 */
internal object ComposableSingletonsAdvancedPrivacyScreenKt {
    val introText: @Composable LazyItemScope.() -> Unit = {
        Text("Your own always-block and never-block domains, and the VPN activity log.",
             style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val lockedEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    val customBlocksTitle: @Composable LazyItemScope.() -> Unit = { Text("Custom blocks", style = MaterialTheme.typography.titleMedium) }
    val noCustomRulesText: @Composable LazyItemScope.() -> Unit = {
        Text("No custom rules yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val endSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}

@Composable
internal fun HostRuleRow(host: String, isBlock: Boolean, onRemove: () -> Unit) {
    Tile(padding = 0.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weight gives the text column all leftover width, which keeps the remove button
            // at the row's end even for long host names.
            Column(modifier = Modifier.weight(1f)) {
                Text(host, style = MaterialTheme.typography.bodyLarge)
                Text(if (isBlock) "Blocked" else "Allowed (bypasses tracker block)",
                     style = MaterialTheme.typography.bodySmall,
                     color = if (isBlock) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, contentDescription = "Remove") }
        }
    }
}

private fun exportLog(context: Context, format: String) {
    // Exports the log list as it is at this moment, so entries added while the file is being
    // written are left out.
    val snapshot = ConnectionLog.entries.value
    // With an empty log, no file is written and no chooser opens.
    if (snapshot.isEmpty()) { Toast.makeText(context, "Nothing to export yet.", Toast.LENGTH_SHORT).show(); return }
    try {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The name is fixed per format, so each export overwrites the previous file. For example,
        // "csv" always writes exports/welrimex-activity.csv.
        val file = File(dir, "welrimex-activity.$format")
        file.writeText(if (format == "json") LogExport.toJson(snapshot) else LogExport.toCsv(snapshot))
        // getUriForFile throws if no FileProvider is registered with this authority or if the file
        // lies outside its configured paths. The catch below turns that into a toast.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val mime = if (format == "json") "application/json" else "text/csv"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Welrimex activity log")
            // This flag lets the app picked in the chooser read the content URI without any
            // storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK allows the chooser to start even when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Export activity log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Any failure in writing, building the URI or starting the chooser ends here with a short
        // message, and the partial file may stay in the cache.
        Toast.makeText(context, "Couldn't export the log.", Toast.LENGTH_SHORT).show()
    }
}
