package com.welrimex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.welrimex.app.data.AppUsage
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.data.PlanType
import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HushVpnService
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SegmentedToggle
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Data tab: per-app mobile / Wi-Fi usage with one-tap blocking, the data plan and survival mode. */
@Composable
fun DataScreen() {
    val ctx = LocalContext.current
    val hasAccess = remember { mutableStateOf(DataUsage.hasUsageAccess(ctx)) }
    val refresh = remember { mutableIntStateOf(0) }
    val networkMode = remember { mutableIntStateOf(0) }
    val planVersion = remember { mutableIntStateOf(0) }
    val isMobile = networkMode.intValue == 0
    val netKey = if (isMobile) PlanPrefs.NET_MOBILE else PlanPrefs.NET_WIFI
    val plan = remember(netKey, planVersion.intValue) { PlanPrefs.plan(ctx, netKey) }
    val report by produceState(DataUsage.EMPTY, networkMode.intValue, refresh.intValue, hasAccess.value) {
        value = if (!hasAccess.value) DataUsage.EMPTY else withContext(Dispatchers.IO) { reportUsage(ctx, networkMode) }
    }
    val survival = remember { mutableStateOf(FirewallPrefs.isSurvival(ctx)) }
    val allow = remember { mutableStateOf(FirewallPrefs.survivalAllow(ctx)) }
    val fwEnabled = remember { mutableStateOf(FirewallPrefs.isEnabled(ctx)) }
    val showEssentials = remember { mutableStateOf(false) }
    val blocked = remember { mutableStateOf(FirewallPrefs.blocked(ctx)) }
    val carrier = remember { PlanPrefs.carrierName(ctx) }
    val notif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), NotifResultIgnored)
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) startFirewall(ctx, fwEnabled)
    }

    Scaffold(topBar = { HushTopBar("Data") }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = DataScreenContent(
                isMobile, report.apps, hasAccess, ctx, refresh, networkMode, plan, report.totalBytes, survival, allow,
                notif, vpnConsent, fwEnabled, showEssentials, netKey, carrier, PlanPrefs.suggestedPerGb(carrier),
                planVersion, blocked,
            ),
        )
    }

    if (showEssentials.value) {
        val apps = produceState(emptyList<FirewallApp>()) { value = withContext(Dispatchers.IO) { loadEssentialApps(ctx) } }
        Dialog(onDismissRequest = HideEssentials(showEssentials)) {
            Surface(shape = MaterialTheme.shapes.large) {
                EssentialsDialogContent(HideEssentials(showEssentials), apps, allow.value, SurvivalAllowToggle(ctx, allow))
            }
        }
    }
}

/** Opens a system settings screen by its action. */
internal fun open(ctx: Context, action: String) {
    runCatching { ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
internal fun accessDeniedBanner(context: Context, hasAccess: MutableState<Boolean>, refresh: MutableIntState) {
    Tile(
        title = "Usage Access needed",
        description = "Grant Usage Access to see which apps use your data (read on-device only).",
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = OpenUsageAccessSettings(context)) { Text("Grant Usage Access") }
            OutlinedButton(onClick = RefreshUsageAccess(context, hasAccess, refresh)) { Text("I've enabled it") }
        }
    }
}

@Composable
internal fun networkModePicker(networkMode: MutableIntState) {
    SegmentedToggle(listOf("Mobile", "Wi-Fi"), networkMode.intValue, { networkMode.intValue = it }, Modifier.fillMaxWidth())
}

/** Cost of [bytes] on [plan]; null when the plan has no price. */
internal fun planCostNgn(plan: Plan, bytes: Long): Double? = when (plan.type) {
    PlanType.PER_GB -> if (plan.pricePerGb > 0) bytes / 1e9 * plan.pricePerGb else null
    PlanType.FLAT_MONTHLY -> if (plan.monthlyPrice > 0) plan.monthlyPrice else null
    PlanType.UNMETERED -> null
}

internal fun bytesStr(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1e9)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    else -> "%.0f KB".format(bytes / 1e3)
}

@Composable
internal fun planSummary(plan: Plan, totalUsed: Long, isMobile: Boolean) {
    val cost = planCostNgn(plan, totalUsed)
    Tile {
        Text("${if (isMobile) "Mobile" else "Wi-Fi"} · last 30 days", style = MaterialTheme.typography.labelLarge)
        Text(cost?.let { "₦%,d".format(it.toLong()) } ?: bytesStr(totalUsed), style = MaterialTheme.typography.headlineMedium)
        Text(
            if (cost != null) "${bytesStr(totalUsed)} used" else "${bytesStr(totalUsed)} used · set your plan below to see ₦",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun planEssentials(plan: Plan) {
    if (plan.capGb <= 0 && plan.pricePerGb <= 0) return
    Text(
        listOfNotNull(
            plan.pricePerGb.takeIf { it > 0 }?.let { "₦%,d/GB".format(it.toLong()) },
            plan.capGb.takeIf { it > 0 }?.let { "cap %.0f GB".format(it) },
        ).joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun survivalSection(
    survival: MutableState<Boolean>,
    allow: MutableState<Set<String>>,
    context: Context,
    notif: ManagedActivityResultLauncher<String, Boolean>,
    vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    fwEnabled: MutableState<Boolean>,
    showEssentials: MutableState<Boolean>,
) {
    Tile {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Survival mode", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Block every app except your essentials (${allow.value.size}).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(survival.value, { on ->
                FirewallPrefs.setSurvival(context, on)
                survival.value = on
                HushVpnService.reconfigure(context)
                if (on && !fwEnabled.value) ensureFirewall(notif, context, vpnConsent, fwEnabled)
            })
        }
        TextButton(onClick = { showEssentials.value = true }) { Text("Choose essential apps") }
    }
}

/** The plan editor: pricing type, ₦/GB, monthly price, cap and the carrier's estimate; saved per network. */
@Composable
internal fun planEditorSection(
    netKey: String,
    carrier: String?,
    suggestion: Double?,
    plan: Plan,
    context: Context,
    planVersion: MutableIntState,
) {
    val onChange: (Plan) -> Unit = { PlanPrefs.setPlan(context, netKey, it); planVersion.intValue++ }
    val type = remember(netKey) { mutableStateOf(plan.type) }
    val ppg = remember(netKey) { mutableStateOf(plan.pricePerGb.toLong().takeIf { it > 0 }?.toString().orEmpty()) }
    val month = remember(netKey) { mutableStateOf(plan.monthlyPrice.toLong().takeIf { it > 0 }?.toString().orEmpty()) }
    val cap = remember(netKey) { mutableStateOf(plan.capGb.toLong().takeIf { it > 0 }?.toString().orEmpty()) }
    val types = PlanType.entries
    Tile {
        Text("My data plan", style = MaterialTheme.typography.titleMedium)
        SegmentedToggle(
            listOf("Per GB", "Monthly", "Unmetered"), types.indexOf(type.value),
            PlanTypeSelector(types, type, onChange, ppg, month, cap), Modifier.fillMaxWidth(),
        )
        val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
        when (type.value) {
            PlanType.PER_GB -> OutlinedTextField(ppg.value, PlanDigitsChange(ppg, onChange, type, month, cap),
                label = { Text("₦ per GB") }, keyboardOptions = digits, singleLine = true)
            PlanType.FLAT_MONTHLY -> OutlinedTextField(month.value, PlanEditorMonthChange(month, onChange, type, ppg, cap),
                label = { Text("₦ per month") }, keyboardOptions = digits, singleLine = true)
            PlanType.UNMETERED -> {}
        }
        OutlinedTextField(cap.value, PlanEditorCapChange(cap, onChange, type, ppg, month),
            label = { Text("Data cap (GB, 0 = none)") }, keyboardOptions = digits, singleLine = true)
        if (suggestion != null && type.value == PlanType.PER_GB) {
            TextButton(onClick = PlanSuggestionAction(suggestion, ppg, onChange, type, month, cap)) {
                PlanEditorCarrierLabel(carrier, suggestion)
            }
        }
    }
}

/** Builds the plan from the editor's fields and hands it on; empty fields read as 0. */
internal fun planEditorCardEmit(
    onChange: (Plan) -> Unit,
    type: MutableState<PlanType>,
    ppg: MutableState<String>,
    month: MutableState<String>,
    cap: MutableState<String>,
) {
    onChange(
        Plan(
            type = type.value,
            pricePerGb = ppg.value.toDoubleOrNull() ?: 0.0,
            monthlyPrice = month.value.toDoubleOrNull() ?: 0.0,
            capGb = cap.value.toDoubleOrNull() ?: 0.0,
        )
    )
}

/** Entry to the data advisor: the biggest consumers, the split and the cheapest bundle. */
@Composable
internal fun TopConsumersCard() {
    var open by remember { mutableStateOf(false) }
    Tile(
        title = "Top consumers",
        description = "See which apps cost you most, mobile vs Wi-Fi, and the cheapest bundle for your carrier.",
    ) {
        TextButton(onClick = { open = true }) { Text("Open data advisor") }
    }
    if (open) {
        Dialog({ open = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) { AdvisorScreen(onBack = { open = false }) }
        }
    }
}

@Composable
internal fun AppUsageRow(usage: AppUsage, plan: Plan, totalUsed: Long, blocked: Boolean, onToggle: (() -> Unit)?) {
    val share = if (totalUsed > 0) usage.bytes * 100 / totalUsed else 0
    val cost = planCostNgn(plan, usage.bytes)?.takeIf { plan.type == PlanType.PER_GB }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIconImage(packageName = usage.pkg.orEmpty(), contentDescription = usage.label, modifier = Modifier.padding(end = 12.dp).size(36.dp))
        Column(Modifier.weight(1f)) {
            Text(usage.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                bytesStr(usage.bytes) + " · $share%" + (cost?.let { " · ₦%,d".format(it.toLong()) } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (onToggle != null) {
            TextButton(onClick = onToggle) { Text(if (blocked) "Unblock" else "Block") }
        }
    }
}

/** Asks for notifications and VPN consent, then turns the firewall on. */
internal fun ensureFirewall(
    notif: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context,
    vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    fwEnabled: MutableState<Boolean>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notif.launch(Manifest.permission.POST_NOTIFICATIONS)
    val consent = VpnService.prepare(ctx)
    if (consent != null) vpnConsent.launch(consent) else startFirewall(ctx, fwEnabled)
}

private fun startFirewall(ctx: Context, fwEnabled: MutableState<Boolean>) {
    FirewallPrefs.setEnabled(ctx, true)
    ContextCompat.startForegroundService(ctx, Intent(ctx, HushVpnService::class.java))
    fwEnabled.value = true
}

/** An app's launcher icon ([icon] when given, else looked up); a plain initial disc when there is none. */
@Composable
internal fun AppIconImage(
    icon: Drawable? = null,
    packageName: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val ctx = LocalContext.current
    val bmp = remember(packageName, icon) {
        (icon ?: runCatching { ctx.packageManager.getApplicationIcon(packageName) }.getOrNull())
            ?.let { runCatching { it.toBitmap(88, 88).asImageBitmap() }.getOrNull() }
    }
    if (bmp != null) Image(bmp, contentDescription, modifier)
    else Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant, CircleShape))
}
