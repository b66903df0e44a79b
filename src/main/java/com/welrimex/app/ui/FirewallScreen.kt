/*
 * Renders the per-app network firewall screen: a protection switch, two tracker-blocking toggles,
 * and a searchable, filterable list of installed apps with a block checkbox for each. Screen state
 * is seeded once from FirewallPrefs and kept in Compose state; every change writes back to
 * FirewallPrefs. The app list loads off the main thread, and the screen shows a loading line until
 * it arrives. Turning protection on goes through the system VPN consent when needed, then starts
 * HushVpnService; turning it off asks for confirmation first. Both directions report the new state
 * through WorkApi, but only for enrolled devices.
 */
package com.welrimex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HushVpnService
import com.welrimex.app.work.WorkApi
import com.welrimex.app.work.WorkPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-app network firewall screen. Blocking is per package, driven by
 * [FirewallPrefs]. Enabling shows the system VPN consent dialog when required.
 */
@Composable
fun FirewallBody() {
    val ctx: Context = LocalContext.current
    // These four values are read from prefs only on first composition, because remember keeps them
    // across recompositions; after that, only the handlers below change them, and each handler
    // also writes the pref.
    var enabled by remember { mutableStateOf(FirewallPrefs.isEnabled(ctx)) }
    var trackerBlock by remember { mutableStateOf(FirewallPrefs.isTrackerBlock(ctx)) }
    var strictBlock by remember { mutableStateOf(FirewallPrefs.isStrictBlock(ctx)) }
    var blocked by remember { mutableStateOf(FirewallPrefs.blocked(ctx)) }
    var appQuery by remember { mutableStateOf("") }
    var appFilter by remember { mutableStateOf<Boolean?>(null) } // null All, true Blocked, false Not blocked
    var showDisableConfirm by remember { mutableStateOf(false) }
    // The list starts empty, and the producer runs once on Dispatchers.Default. Until it finishes,
    // the apps.isEmpty() branch below shows "Loading apps…". If no installed app holds the
    // INTERNET permission, the result is also empty and that text stays.
    val apps by produceState(initialValue = emptyList<FirewallApp>()) {
        value = withContext(Dispatchers.Default) {
            // Installed apps with internet access, system apps flagged but listed last.
            val pm = ctx.packageManager
            // Flag 0 asks for no extra metadata. Only packages whose INTERNET permission is
            // granted are kept, so apps that can't use the network never appear in the list.
            val installed = pm.getInstalledApplications(0).filter { ai ->
                pm.checkPermission(Manifest.permission.INTERNET, ai.packageName) ==
                        PackageManager.PERMISSION_GRANTED
            }.map { ai ->
                FirewallApp(
                    pkg = ai.packageName,
                    label = ai.loadLabel(pm).toString(),
                    icon = runCatching { ai.loadIcon(pm) }.getOrNull(),
                    system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                )
            }
            // Sorting false before true puts non-system apps first, then orders by lowercased
            // label. For example, user app "alpha" comes before system app "Maps", and "Zed"
            // before "zoo" only by their lowercased text.
            installed.sortedWith(compareBy({ it.system }, { it.label.lowercase() }))
        }
    }

    // Unenrolled devices report nothing. The report runs on a new thread so the UI thread never
    // waits on it, and runCatching swallows any failure, so a failed report never changes the
    // local switch.
    fun reportProtection(ctx: Context, on: Boolean) {
        if (!WorkPrefs.isEnrolled(ctx)) return
        Thread { runCatching { WorkApi.reportCompliance(ctx, on) } }.start()
    }

    // Only RESULT_OK enables protection. If the user cancels the consent dialog, neither the pref
    // nor the state changes, so the switch snaps back to off.
    val vpnConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            FirewallPrefs.setEnabled(ctx, true)
            ContextCompat.startForegroundService(ctx, Intent(ctx, HushVpnService::class.java))
            enabled = true
            reportProtection(ctx, true)
        }
    }
    // The grant result is ignored: enabling goes ahead whether or not notifications are allowed.
    val notif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // The notification request fires first, on Android 13 and later, then the VPN check.
    // VpnService.prepare returns null once this app already holds VPN consent, so that path
    // enables at once. Both paths write the pref before starting the service, then flip the state
    // and report.
    fun enableProtection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // A non-null intent is the system consent screen; launching it hands off to the vpnConsent
        // callback above.
        val consent = VpnService.prepare(ctx)
        if (consent != null) {
            vpnConsent.launch(consent)
        } else {
            FirewallPrefs.setEnabled(ctx, true)
            ContextCompat.startForegroundService(ctx, Intent(ctx, HushVpnService::class.java))
            enabled = true
            reportProtection(ctx, true)
        }
    }
    // Stops the service with its own stop intent, then clears the pref and reports protection off.
    fun disableProtection() {
        // The service is stopped before the pref is cleared, and the switch state follows. Nothing
        // here waits for the stop to finish.
        ctx.startService(HushVpnService.stopIntent(ctx))
        FirewallPrefs.setEnabled(ctx, false)
        enabled = false
        reportProtection(ctx, false)
    }

    // Only turning protection off passes through this dialog. Cancel or dismiss just hides it,
    // leaving enabled true.
    if (showDisableConfirm) {
        AlertDialog(
            onDismissRequest = { showDisableConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDisableConfirm = false
                    disableProtection()
                }) { Text("Turn off") }
            },
            dismissButton = { TextButton(onClick = { showDisableConfirm = false }) { Text("Cancel") } },
            title = { Text("Turn off protection?") },
            text = { Text("Welrimex will stop blocking app network access. You can turn it back on any time.") }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("Welrimex stops Android from quietly calling home from apps you choose to block. It runs entirely on-device.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(if (enabled) "Protection is ON" else "Protection is OFF",
                                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                            Text(if (enabled) "Blocked apps can't reach the network." else "No app is blocked right now.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // The switch shows the enabled state, not the gesture. Switching off only
                        // opens the dialog, so the switch stays on until "Turn off" is confirmed.
                        Switch(checked = enabled, onCheckedChange = { on ->
                            if (on) enableProtection() else showDisableConfirm = true
                        })
                    }
                    HorizontalDivider()
                    // Each toggle updates its local state and persists the pref in the same step;
                    // nothing else is invoked from here.
                    ToggleRow(
                        "Tracker & ad blocking",
                        "Block known trackers/ad networks for every app, even folder domains. Uses Android Private DNS where possible.",
                        trackerBlock
                    ) { on -> trackerBlock = on; FirewallPrefs.setTrackerBlock(ctx, on) }
                    ToggleRow(
                        "Strict mode",
                        "Protect apps from tracking even when not blocked, and over IPv6. Trade-off: two-factor sign-in, wallets and messaging can lose connectivity. Best for trusted apps only.",
                        strictBlock
                    ) { on -> strictBlock = on; FirewallPrefs.setStrictBlock(ctx, on) }
                    Text("Tracker blocking works on Android 9+ and is device-wide — exclude an app in your system Private DNS settings if a specific tracker domain breaks something.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Text("Network access per app", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 6.dp))
        }
        // An empty list also hides the search field and filter chips, so the user cannot set a
        // filter before the apps load.
        if (apps.isEmpty()) {
            item { Text("Loading apps…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            item {
                OutlinedTextField(
                    value = appQuery, onValueChange = { appQuery = it },
                    label = { Text("Search apps (name or package)") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip counts as selected when its value equals appFilter, so exactly one of
                    // the three is highlighted, including "All" for null.
                    APP_FILTERS.forEach { (lbl, v) ->
                        FilterChip(selected = appFilter == v, onClick = { appFilter = v },
                            label = { Text(lbl) })
                    }
                }
            }
            // Trimming lets a query like " chr " match "Chrome" by label or "com.android.chrome"
            // by package, ignoring case. A blank query matches every app.
            val q = appQuery.trim()
            val shown = apps.filter { a ->
                val matchesQuery = q.isBlank() ||
                    a.label.contains(q, ignoreCase = true) ||
                    a.pkg.contains(q, ignoreCase = true)
                // With appFilter false, a blocked package gives true == false, so it is hidden.
                // With null, every app passes this check.
                val matchesFilter = appFilter == null || (a.pkg in blocked) == appFilter
                matchesQuery && matchesFilter
            }
            // This message is added alongside an empty items() call, so it is the only row between
            // the chips and the footer.
            if (shown.isEmpty()) {
                item { Text("No apps match.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Keying rows by package keeps each row's remembered bitmap attached to its app when
            // filtering or searching reorders the list.
            items(shown, key = { it.pkg }) { app ->
                val isBlocked = app.pkg in blocked
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        val icon = app.icon
                        if (icon != null) {
                            // The drawable is rasterized once per package at 88×88 pixels and
                            // drawn at 40dp. Remembering it keeps toBitmap from running on every
                            // recomposition.
                            val bmp = remember(app.pkg) { icon.toBitmap(88, 88).asImageBitmap() }
                            Image(bmp, contentDescription = null, modifier = Modifier.size(40.dp))
                        } else {
                            Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape), contentAlignment = Alignment.Center) {
                                // For an empty label, take(1) gives an empty string, so the circle
                                // is drawn blank.
                                Text(app.label.take(1), fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // The if-expression is the right-hand operand of +, so system apps
                            // read "Label (system)" and others show the bare label.
                            Text(app.label + if (app.system) " (system)" else "",
                                fontWeight = FontWeight.Medium, maxLines = 1)
                            Text(app.pkg, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall, maxLines = 1)
                        }
                        // The new state comes from isBlocked, not the callback value. Assigning
                        // the set returned by toggle recomposes the list, and reconfigure runs
                        // only after the prefs are written.
                        Checkbox(checked = isBlocked, onCheckedChange = {
                            blocked = FirewallPrefs.toggle(ctx, app.pkg)
                            HushVpnService.reconfigure(ctx)
                        })
                    }
                }
            }
        }
        item {
            Text("Blocking cuts an app's network while enabled. Some apps may lose updates or features if blocked — only block apps you don't trust online. Welrimex uses Android's standard VPN API; it does not intercept traffic or grant any hostile root.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp, bottom = 24.dp))
        }
    }
}

/**
 * Each value matches appFilter's meaning: null shows all, true shows blocked, false shows not
 * blocked. The order here is the chip order on screen.
 */
private val APP_FILTERS: List<Pair<String, Boolean?>> =
    listOf("All" to null, "Blocked" to true, "Not blocked" to false)

/**
 * Stateless row: the caller owns checked and must update it in onChange, or the switch will not
 * move.
 */
@Composable
private fun ToggleRow(label: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
