package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdMember
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.HouseholdSync
import com.welrimex.app.household.NightCap
import com.welrimex.app.household.Roster
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.join.PortraitCaptureActivity
import com.welrimex.app.join.QrBitmap
import com.welrimex.app.ui.components.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val OK = Color(0xFF4FC37A)
private val WARN = Color(0xFFE0A52E)
private val OVER = Color(0xFFE05252)

@Composable
fun HouseholdScreen(onBack: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cb = LocalClipboardManager.current
    val error = remember { mutableStateOf<String?>(null) }
    // Code from a scan or a pending join link; the join box prefills from it.
    val scannedCode = remember { mutableStateOf("") }
    val r = remember { mutableStateOf<Roster?>(null) }
    // With a saved household id, start in the joined view and load the roster in the background.
    val inHousehold = remember { mutableStateOf(HouseholdPrefs.householdId(ctx) != null) }
    // Loading starts true only when a household id is saved. The joined view and its "checking…"
    // pill then show at once, and the join form never flashes first.
    val loading = remember { mutableStateOf(inHousehold.value) }
    val nickname = remember { mutableStateOf(HouseholdPrefs.nickname(ctx)) }
    // A stored budget of 0 or less shows as an empty box, which matches the "optional" label.
    val budgetStr = remember { mutableStateOf(HouseholdPrefs.budgetGb(ctx).let { if (it > 0) it.toString() else "" }) }
    val nightCapOn = remember { mutableStateOf(NightCap.isOn(ctx)) }
    val busy = remember { mutableStateOf(false) }
    // Entitlement is read once when this state is created. An unlock made while the screen stays
    // composed is not picked up here.
    val canNightCap = remember {
        mutableStateOf(
            Entitlement.isUnlocked(ctx, "household") || Entitlement.isUnlocked(ctx, "advanced_rules"),
        )
    }
    val showQr = remember { mutableStateOf(false) }

    // In-app camera QR scan fills the join box.
    val scanLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        com.journeyapps.barcodescanner.ScanContract(),
    ) { res ->
        val link = res.contents ?: return@rememberLauncherForActivityResult
        // A null result means the scanned text is not an invite link at all. A parsed link of
        // another type is refused on the next line, not joined as a household.
        val target = JoinLink.parse(link)
        when {
            target == null -> error.value = "That QR isn't a Welrimex household invite."
            target.type != "household" -> error.value = "Update Welrimex to join a ${target.type}."
            else -> {
                scannedCode.value = target.code
                error.value = null
            }
        }
    }
    fun launchScan() {
        val options = com.journeyapps.barcodescanner.ScanOptions()
            .setDesiredBarcodeFormats(com.journeyapps.barcodescanner.ScanOptions.QR_CODE)
            .setPrompt("Point at the household QR")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        scanLauncher.launch(options)
    }
    // A pending join link: prefill the code while not in a household.
    LaunchedEffect(PendingJoin.target) {
        // consume() returns null when nothing is pending. The effect is keyed on the target, so a
        // newly arriving link runs it again. A wrong type always sets the error, but the code is
        // prefilled only when no household id is saved.
        val t = PendingJoin.consume() ?: return@LaunchedEffect
        if (t.type != "household") {
            error.value = "Update Welrimex to join a ${t.type}."
        } else if (HouseholdPrefs.householdId(ctx) == null) {
            scannedCode.value = t.code
            error.value = null
        }
    }

    suspend fun refresh() {
        loading.value = true
        // Sync first, then reload the roster; both off the main thread.
        withContext(Dispatchers.IO) { HouseholdSync.run(ctx) }
        val fetched = withContext(Dispatchers.IO) { HouseholdApi.fetchRoster(ctx) }
        r.value = fetched
        // A null roster drops inHousehold to false. Once loading also ends, the screen switches
        // back to the join form.
        inHousehold.value = fetched != null
        loading.value = false
    }
    // Load the roster in the background when already in a household.
    LaunchedEffect(Unit) { if (inHousehold.value) refresh() }

    Scaffold(topBar = { HushTopBar("Household", onBack) }) { p ->
        LazyColumn(
            Modifier.fillMaxSize().padding(p).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // busy is set by every action below and disables their buttons, so a second tap can't
            // start a parallel request.
            if (busy.value) item { HushIndeterminateBar(Modifier.fillMaxWidth()) }
            error.value?.let { item { Text(it, color = Color(0xFFE53935)) } }

            // The joined view stays up while any of the three holds. A saved id shows it during
            // the first load even before a roster exists.
            if (r.value != null || inHousehold.value || loading.value) {
                item { HushCardTitle("MEMBERS") }
                // Status pill; tapping it re-checks the household.
                item {
                    HushStatusPill(
                        online = inHousehold.value,
                        label = if (loading.value) "checking…" else r.value?.offlineLabel(ctx, inHousehold.value) ?: "offline",
                        onClick = { scope.launch { refresh() } },
                    )
                }
                r.value?.let { roster ->
                    items(roster.members) { m -> MemberRow(m) }
                    item { HushCardTitle("TOTAL", Modifier.padding(top = 8.dp)) }
                    item {
                        Text("${roster.totalUsedGb} GB used", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        roster.budgetGb?.let { Text("${it.fmtGb()} GB budget", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                }
                if (r.value == null && !loading.value) item { Text("Couldn't load the roster — offline?", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // The invite section is built only for the owner, and only when the roster carries
                // a code.
                if (r.value?.isOwner == true) {
                    item { HushCardTitle("INVITE FAMILY", Modifier.padding(top = 8.dp)) }
                    r.value?.code?.let { code ->
                        item {
                            Text(code, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
                            TextButton(onClick = { cb.setText(AnnotatedString(code)) }) { Text("Copy code") }
                            androidx.compose.material3.Button(
                                onClick = { showQr.value = true },
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.welrimex.app.ui.theme.Brand.Accent),
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Show QR", fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
                item { HushCardTitle("SETTINGS", Modifier.padding(top = 8.dp)) }
                item { OutlinedTextField(nickname.value, { nickname.value = it }, label = { Text("Your nickname") }, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(budgetStr.value, { budgetStr.value = it }, label = { Text("Budget (GB/cycle, optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item {
                    // The roster is refetched before the error is shown, so the list reflects
                    // whatever the server kept even when the update failed.
                    androidx.compose.material3.Button(enabled = !busy.value, colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.welrimex.app.ui.theme.Brand.Accent, contentColor = Color.White), onClick = { scope.launch { busy.value = true; error.value = null; val res = HouseholdActions.updateSettings(ctx, nickname.value, budgetStr.value); r.value = HouseholdApi.fetchRoster(ctx); busy.value = false; if (!res.ok) error.value = res.message } }, modifier = Modifier.fillMaxWidth()) { Text("Save settings", fontWeight = FontWeight.SemiBold) }
                }
                item { HorizontalDivider() }
                // The scanned code is cleared so the join form starts empty after leaving.
                item { OutlinedButton(enabled = !busy.value, onClick = { scope.launch { busy.value = true; error.value = null; HouseholdActions.leave(ctx); r.value = HouseholdApi.fetchRoster(ctx); scannedCode.value = ""; busy.value = false } }) { Text("Leave household") } }
            } else {
                item { HushCardTitle("JOIN A HOUSEHOLD") }
                // inHousehold is set only when a roster actually comes back. Otherwise the form
                // stays and explains the failure.
                item { androidx.compose.material3.Button(enabled = !busy.value, colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.welrimex.app.ui.theme.Brand.Accent, contentColor = Color.White), onClick = { scope.launch { busy.value = true; error.value = null; HouseholdActions.create(ctx, nickname.value); r.value = HouseholdApi.fetchRoster(ctx); if (r.value != null) { inHousehold.value = true } else error.value = "Couldn't create a household — check your connection and try again."; busy.value = false } }, modifier = Modifier.fillMaxWidth()) { Text("Create a new household", fontWeight = FontWeight.SemiBold) } }
                item { Text("Or join your family's:", color = MaterialTheme.colorScheme.onSurfaceVariant); Text("Scan the QR your family owner shows from Household → Show QR.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                item {
                    androidx.compose.material3.Button(
                        onClick = { launchScan() },
                        enabled = !busy.value,
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = com.welrimex.app.ui.theme.Brand.Accent,
                            contentColor = Color.White,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Scan the family QR", fontWeight = FontWeight.SemiBold) }
                }
                item { OutlinedTextField(scannedCode.value, { scannedCode.value = it }, label = { Text("Scanned code (prefilled) — or paste/type it") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(nickname.value, { nickname.value = it }, label = { Text("Your nickname") }, modifier = Modifier.fillMaxWidth()) }
                item {
                    // inHousehold is not set here. The joined view appears only because a non-null
                    // roster satisfies the condition that picks the view.
                    androidx.compose.material3.Button(enabled = !busy.value, colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.welrimex.app.ui.theme.Brand.Accent, contentColor = Color.White), onClick = { scope.launch { busy.value = true; error.value = null; HouseholdActions.join(ctx, scannedCode.value, nickname.value); r.value = HouseholdApi.fetchRoster(ctx); busy.value = false } }, modifier = Modifier.fillMaxWidth()) { Text("Join household", fontWeight = FontWeight.SemiBold) }
                }
            }

            // Night quiet hours; the toggle is gated behind PRO when not entitled.
            item { HushCardTitle("NIGHT QUIET HOURS") }
            item {
                Text(
                    "Cap kids' usage and auto-pause them late at night. " +
                        HouseholdPrefs.nightCapStrHours(ctx) +
                        " If entitled you can pick your own hours too.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            item {
                HushSwitchRow(
                    label = "Enforce night cap",
                    rowDescription = "Enforce night cap: no browsing between " +
                        HouseholdPrefs.nightCapStrHours(ctx) + " and " +
                        "${"%02d".format(HouseholdPrefs.nightCapEndHour(ctx))}:00",
                    sub = "Auto-pauses kids' kid apps overnight.",
                    checked = nightCapOn.value,
                    onCheckedChange = { v ->
                        HushHaptic.tap(ctx); nightCapOn.value = v
                        NightCap.setOn(ctx, v)
                    },
                    gate = if (canNightCap.value) HushGate.None else HushGate.PRO,
                )
            }
            // The hour pickers show only when the user is entitled and the cap is on. Gated users
            // see just the switch.
            if (canNightCap.value && nightCapOn.value) {
                items(NightCap.startHourOptions) { h ->
                    val sel = HouseholdPrefs.nightCapStartHour(ctx) == h
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(end = 12.dp, top = 2.dp, bottom = 2.dp)) {
                            Text(NightCap.labelFor(h, HouseholdPrefs.nightCapEndHour(ctx)), fontWeight = FontWeight.Medium)
                        }
                        RadioButton(selected = sel, onClick = { HouseholdPrefs.setNightCapStartHour(ctx, h) })
                    }
                }
                items(NightCap.endHourOptions) { h ->
                    val sel = HouseholdPrefs.nightCapEndHour(ctx) == h
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(end = 12.dp, top = 2.dp, bottom = 2.dp)) {
                            Text("Resume by ${"%02d".format(h)}:00", fontWeight = FontWeight.Medium)
                        }
                        RadioButton(selected = sel, onClick = { HouseholdPrefs.setNightCapEndHour(ctx, h) })
                    }
                }
            }
        }
    }

    // The dialog needs a non-blank code. Without one, showQr can be true yet nothing is drawn.
    val code: String? = r.value?.code
    if (showQr.value) {
        if (!code.isNullOrBlank()) {
            // Render once per code change.
            val bmp = remember(code) { QrBitmap.render(JoinLink.universalUrl("household", code)) }
            AlertDialog(
                onDismissRequest = { showQr.value = false },
                confirmButton = { TextButton(onClick = { showQr.value = false }) { Text("Done") } },
                title = { Text("Invite your household") },
                text = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // No bitmap means no image; the code text is still shown.
                        bmp?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "Household invite QR code",
                                modifier = Modifier.size(240.dp),
                            )
                        }
                        Text("Code: $code", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Family scan this in Welrimex to join — no typing.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun MemberRow(m: HouseholdMember) {
    // Colour bands by percentage of budget: 100 or more is OVER, 80–99 is WARN, below 80 is OK.
    // For example, 85 gives WARN.
    val color = when {
        m.pct >= 100 -> OVER
        m.pct >= 80 -> WARN
        else -> OK
    }
    Tile(compact = true, shadowElevation = 4.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                "${m.nickname}${if (m.isOwner) " (owner)" else ""}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // One decimal place, e.g. 3.46 shows as "3.5 GB". The default locale decides the
            // decimal separator.
            Text("%.1f GB".format(m.usedGb), color = color, style = MaterialTheme.typography.titleSmall)
        }
        // The bar and percentage only make sense with a positive budget. A budget of zero or less
        // falls through to "No budget set".
        if (m.budgetGb > 0) {
            LinearProgressIndicator(
                progress = { (m.pct / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = color,
            )
            Text(
                "%d%% of %.1f GB budget".format(m.pct, m.budgetGb),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text("No budget set", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
