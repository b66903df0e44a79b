/*
 * Builds the household screen: it keeps the screen's state in remembered holders, fills the join
 * code from an in-app QR scan or a pending join link, and hands that state to a lazy list built
 * from the fixed item lambdas and sections below. When a household id is saved, refresh syncs and
 * then fetches the roster on the IO dispatcher. The result decides whether the joined view stays
 * and which code the invite dialog shows. MemberRow colours each member by percent of budget,
 * BudgetSection edits the weekly budget, and NightCapToggle switches the overnight cap, gated by
 * entitlement.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdMember
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.HouseholdSync
import com.welrimex.app.household.NightCap
import com.welrimex.app.household.Roster
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.join.QrBitmap
import com.welrimex.app.ui.components.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Status colours shared by MemberRow: green under 80 percent of budget, amber from 80, red from
 * 100.
 */
internal val OK = Color(0xFF4FC37A)
internal val WARN = Color(0xFFE0A52E)
internal val OVER = Color(0xFFE05252)

@Composable
fun HouseholdScreen(onBack: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cb = LocalClipboardManager.current
    // Message shown for a bad scan or link; setting it to null clears it.
    val error = remember { mutableStateOf<String?>(null) }
    // Code from a scan or a pending join link; the join box prefills from it.
    val scannedCode = remember { mutableStateOf("") }
    // Roster as last fetched by refresh; null until loaded, and also after a fetch that returns
    // nothing.
    val r = remember { mutableStateOf<Roster?>(null) }
    // With a saved household id, start in the joined view and load the roster in the background.
    val inHousehold = remember { mutableStateOf(HouseholdPrefs.householdId(ctx) != null) }
    // Starts equal to inHousehold, so a saved household is marked loading from the first frame
    // until refresh clears it.
    val loading = remember { mutableStateOf(inHousehold.value) }
    val nickname = remember { mutableStateOf(HouseholdPrefs.nickname(ctx)) }
    // A stored budget of zero or less becomes an empty string, so the field is blank rather than
    // showing 0.
    val budgetStr = remember { mutableStateOf(HouseholdPrefs.budgetGb(ctx).let { if (it > 0) it.toString() else "" }) }
    val nightCapOn = remember { mutableStateOf(NightCap.isOn(ctx)) }
    val busy = remember { mutableStateOf(false) }
    // Read once when the screen enters composition; either unlock is enough, and a later purchase
    // is not picked up until the screen is rebuilt.
    val canNightCap = remember {
        mutableStateOf(
            Entitlement.isUnlocked(ctx, "household") || Entitlement.isUnlocked(ctx, "advanced_rules"),
        )
    }
    // Set to ask for the invite dialog; the dialog itself also needs a non-blank roster code.
    val showQr = remember { mutableStateOf(false) }

    // In-app camera QR scan fills the join box.
    val scanLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        com.journeyapps.barcodescanner.ScanContract(),
    ) { res ->
        val link = res.contents ?: return@rememberLauncherForActivityResult
        // A cancelled scan has null contents and has already returned above. Any other text that
        // JoinLink cannot parse gives null here.
        val target = JoinLink.parse(link)
        when {
            target == null -> error.value = "That QR isn't a Welrimex household invite."
            // A valid link for another type is reported, not prefilled.
            target.type != "household" -> error.value = "Update Welrimex to join a ${target.type}."
            else -> {
                // Only a household link prefills the join box, and it also clears an earlier
                // error.
                scannedCode.value = target.code
                error.value = null
            }
        }
    }
    // A pending join link: prefill the code while not in a household.
    LaunchedEffect(PendingJoin.target) {
        // Nothing pending, or an organisation link that the Work screen consumes: nothing to do.
        // The effect is keyed on the target, so a newly arriving link runs it again. Any other
        // wrong type sets the error, but the code is prefilled only when no household id is saved.
        if (PendingJoin.target?.let { JoinLink.isOrgType(it.type) } != false) return@LaunchedEffect
        // consume takes the target, so the same link is not applied twice on later compositions.
        val t = PendingJoin.consume() ?: return@LaunchedEffect
        if (t.type != "household") {
            error.value = "Update Welrimex to join a ${t.type}."
        } else if (HouseholdPrefs.householdId(ctx) == null) {
            scannedCode.value = t.code
            error.value = null
        }
    }

    // Load the roster in the background when already in a household.
    LaunchedEffect(Unit) { if (inHousehold.value) refresh(loading, ctx, r, inHousehold) }

    // All state holders are passed down, so changes made inside the list's sections redraw this
    // screen.
    Scaffold(topBar = { HushTopBar("Household", onBack) }) { p ->
        LazyColumn(
            Modifier.fillMaxSize().padding(p).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = HouseholdLazyContent(inHousehold, nickname, busy, scope, error, ctx, loading, r, scanLauncher, scannedCode, cb, showQr, canNightCap, budgetStr, nightCapOn),
        )
    }

    // Null while the roster is unloaded. If showQr is set before a code arrives, nothing shows
    // yet, and the dialog appears once refresh fills the roster.
    val code: String? = r.value?.code
    if (showQr.value) {
        if (!code.isNullOrBlank()) {
            // Render once per code change.
            val bmp = remember(code) { QrBitmap.render(JoinLink.universalUrl("household", code)) }
            // Dismissing outside the dialog clears showQr directly; Done uses CloseQrAction.
            AlertDialog(
                onDismissRequest = { showQr.value = false },
                confirmButton = { TextButton(onClick = CloseQrAction(showQr)) { Text("Done") } },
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
                        // Shown whether or not the bitmap rendered, so the code can still be typed
                        // by hand.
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
internal fun MemberRow(m: HouseholdMember) {
    // Thresholds are checked from the top down; for example, pct 85 fails the first check and
    // gives WARN, and pct 100 gives OVER.
    val color = when {
        m.pct >= 100 -> OVER
        m.pct >= 80 -> WARN
        else -> OK
    }
    Tile {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                "${m.nickname}${if (m.isOwner) " (owner)" else ""}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // Usage is rounded to one decimal, so 3.46 shows as 3.5 GB; the decimal mark follows
            // the default locale.
            Text("%.1f GB".format(m.usedGb), color = color, style = MaterialTheme.typography.titleSmall)
        }
        // The bar and percent line appear only with a positive budget, since a percent of no
        // budget has no meaning here.
        if (m.budgetGb > 0) {
            LinearProgressIndicator(
                progress = MemberPctFraction(m),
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

/**
 * Runs the sync and then the roster fetch in that order, so the roster reflects the sync just
 * done. It updates the same holders the screen reads.
 */
suspend fun refresh(loading: MutableState<Boolean>, ctx: Context, r: MutableState<Roster?>, inHousehold: MutableState<Boolean>) {
    loading.value = true
    // Sync first, then reload the roster; both off the main thread.
    withContext(Dispatchers.IO) { HouseholdSync.run(ctx) }
    // Runs only after HouseholdSync.run has returned.
    val fetched = withContext(Dispatchers.IO) { HouseholdApi.fetchRoster(ctx) }
    r.value = fetched
    // A null roster flips the screen back to the not-joined view, even if a household id is still
    // saved.
    inHousehold.value = fetched != null
    // Cleared only after both calls return.
    loading.value = false
}

/** The household list's fixed items. */
internal object ComposableSingletonsHouseholdScreenKt {
    /**
     * Fixed lambdas kept as vals, so each list item receives the same instance on every
     * recomposition instead of a new one.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    /**
     * Hint for the join view, pointing to where the owner opens the invite QR.
     */
    val scanQrHint: @Composable LazyItemScope.() -> Unit = {
        Text("Scan the QR your family owner shows from Household → Show QR.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    /**
     * Indeterminate bar with a label, for while the roster is loading.
     */
    val checkingIndicator: @Composable LazyItemScope.() -> Unit = {
        Column { HushIndeterminateBar(Modifier.fillMaxWidth()); Text("checking…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    val settingsTitle: @Composable LazyItemScope.() -> Unit = { HushCardTitle("SETTINGS", Modifier.padding(top = 8.dp)) }
    val membersTitle: @Composable LazyItemScope.() -> Unit = { HushCardTitle("MEMBERS") }
    /**
     * Section header plus the 22:00 to 06:00 window text shown above the toggle.
     */
    val nightQuietHoursHeader: @Composable LazyItemScope.() -> Unit = {
        Column {
            HushCardTitle("NIGHT QUIET HOURS")
            Text(
                "Cap kids' usage and auto-pause them late at night, 22:00 to 06:00.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    /**
     * Text for when no roster could be loaded.
     */
    val rosterErrorText: @Composable LazyItemScope.() -> Unit = { Text("Couldn't load the roster — offline?", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}

@Composable
internal fun BudgetSection(
    budgetGb: MutableState<String>, busy: MutableState<Boolean>, ctx: Context, scope: CoroutineScope,
    loading: MutableState<Boolean>, roster: MutableState<Roster?>, inHousehold: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every edit goes through HouseholdBudgetFilter, which receives the holder and decides
        // what is stored in it.
        OutlinedTextField(budgetGb.value, HouseholdBudgetFilter(budgetGb), label = { Text("Budget (GB/week, optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Disabled while busy is true, so the save cannot be started again while one is running.
        androidx.compose.material3.Button(enabled = !busy.value, colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.welrimex.app.ui.theme.Brand.Accent, contentColor = Color.White), onClick = HouseholdRefreshAction(ctx, scope, budgetGb, loading, roster, inHousehold), modifier = Modifier.fillMaxWidth()) { Text("Save settings", fontWeight = FontWeight.SemiBold) }
    }
}

// Night quiet hours; the toggle is gated behind the household unlock when not entitled.
@Composable
internal fun NightCapToggle(nightCapOn: MutableState<Boolean>, canNightCap: MutableState<Boolean>, ctx: Context) {
    // The gate shows the PRO lock whenever canNightCap is false. The switch itself mirrors
    // nightCapOn.
    HushSwitchRow(
        label = "Enforce night cap",
        rowDescription = "Enforce night cap: no browsing between 22:00 and 06:00",
        sub = "Auto-pauses kids' kid apps overnight.",
        checked = nightCapOn.value,
        onCheckedChange = { v ->
            HushHaptic.tap(ctx)
            // Enabling needs usage access to find the top apps; without it the switch stays off.
            nightCapOn.value = if (v) NightCap.enable(ctx) else false.also { NightCap.disable(ctx) }
        },
        gate = if (canNightCap.value) HushGate.None else HushGate.PRO,
    )
}
