/*
 * Shows the security scan: a header with a scan button, then a summary and one card per finding
 * once a scan is done, and then a tip about linked devices. ScanBody takes ScanViewModel from the
 * hosting activity and collects its state flow, so scan state outlives this screen within that
 * activity. Finding cards and the linked-devices card open system screens through
 * StartDeviceActivity.
 */
package com.welrimex.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.welrimex.app.scan.Finding
import com.welrimex.app.scan.ScanResult
import com.welrimex.app.scan.Severity
import com.welrimex.app.ui.components.HushTopBar

/** DetailRoute.Scan: the security scan on its own screen. */
@Composable
fun ScanScreen(onBack: (() -> Unit)? = null) {
    Scaffold(topBar = { HushTopBar("Security scan", onBack) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) { ScanBody() }
    }
}

/** Scan sub-tab: run the detectors, then the summary, one card per finding and the linked-devices tip. */
@Composable
fun ScanBody() {
    // The cast requires a ComponentActivity context, and the view model is scoped to that activity
    // rather than to this composable.
    val activity = LocalContext.current as ComponentActivity
    val vm = remember { ViewModelProvider(activity)[ScanViewModel::class.java] }
    val state = vm.state.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The fragments are called from lambdas: as composable function values they have no
        // composer-taking entry point.
        item { ScanBodyHeader(vm, state)(this) }
        val s = state.value
        // Summary and findings appear only in the Done state. Otherwise only the header and the
        // trailing tip rows show.
        if (s is ScanState.Done) {
            item { ScanBodyDone(s)(this) }
            // Built from this result's findings, and each row passes its index into it.
            val cards = FindingItemContent(s.result.findings)
            items(s.result.findings.size) { cards(this, it) }
        }
        // The three trailing rows are stored lambdas that are always present, whatever the scan
        // state.
        item(content = linkedDevicesSpacerItem)
        item(content = linkedDevicesItem)
        item(content = scanBottomSpacerItem)
    }
}

@Composable
fun ScanHeader(state: ScanState, onScan: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Security scan", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(if (state is ScanState.Running) "Scanning…"
                 else "Looks for stalkerware, screen readers, notification readers, device admins, sideloaded apps and root.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Disabled while Running, so a second scan can't start until the current one ends.
            Row { Button(onClick = onScan, enabled = state !is ScanState.Running) { ScanHeaderLabel(state) } }
        }
    }
}

@Composable
fun SummaryCard(result: ScanResult) {
    // A null worst severity gives "No problems found". Otherwise the count and worst name show,
    // for example "2 finding(s) · worst: HIGH".
    val worst = result.highestSeverity
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(if (worst == null) "No problems found" else "${result.findings.size} finding(s) · worst: ${worst.name}",
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text("${result.appsScanned} apps scanned",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun FindingCard(f: Finding) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(f.severity.name, style = MaterialTheme.typography.labelSmall,
                color = if (f.severity <= Severity.HIGH) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            Text(f.title, fontWeight = FontWeight.SemiBold)
            Text(f.detail, style = MaterialTheme.typography.bodySmall)
            f.recommendation?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            // A finding without a package stops here, so the app-info and uninstall buttons appear
            // only when a package is named.
            val pkg = f.packageName ?: return@Column
            Row {
                // Both actions target the package through a package: URI built with Uri.fromParts.
                TextButton(onClick = StartDeviceActivity(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", pkg, null))), content = appInfoLabel)
                TextButton(onClick = StartDeviceActivity(ctx, Intent(Intent.ACTION_DELETE,
                    Uri.fromParts("package", pkg, null))), content = uninstallLabel)
            }
        }
    }
}

@Composable
fun LinkedDevicesCard() {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Check linked devices", fontWeight = FontWeight.SemiBold)
            Text("A linked WhatsApp Web or desktop session can read every chat. In WhatsApp, open Linked devices and log out any you don't recognise.",
                style = MaterialTheme.typography.bodySmall)
            // If no launch intent is found for that package, the card shows the tip without the
            // open button.
            val open = ctx.packageManager.getLaunchIntentForPackage("com.whatsapp") ?: return@Column
            TextButton(onClick = StartDeviceActivity(ctx, open), content = openWhatsAppLabel)
        }
    }
}
