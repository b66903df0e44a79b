/*
 * Runs the organisation management screen: a sign-in form, the organisation list with a create
 * form, and one organisation's seats, seat purchase, policy rules and deletion. PortalScreen holds
 * two pieces of state, the signed-in flag and the current Route, and picks a view from them. The
 * views and their items report back only through callbacks that change those states. Server calls
 * go through PortalApi on Dispatchers.IO inside coroutines, and their results are written into
 * Compose state so the UI recomposes. reloadRules and orgListViewReload are the shared refresh
 * paths that actions call after a change.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.welrimex.app.portal.PortalApi
import com.welrimex.app.portal.PortalPrefs
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.SectionLabel
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Manage organisations": sign in, the organisation list, and one organisation's seats and policy. */
@Composable
fun PortalScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from the locally stored sign-in flag, so the form or the list shows at once, before
    // any server check.
    val signedIn = remember { mutableStateOf(PortalPrefs.isSignedIn(ctx)) }
    // Every entry starts at the list. Route.Manage is reached only through the onManage callback
    // given to the list.
    val route = remember { mutableStateOf<Route>(Route.List) }
    // A stored session is checked with the server; unknown (offline) keeps it.
    LaunchedEffect(Unit) {
        // Runs once per entry to the screen because the key is Unit. The != false test turns true
        // and null into signed in, and only false signs the user out.
        if (signedIn.value) signedIn.value = withContext(Dispatchers.IO) { PortalScreenOkCheck(ctx).check() } != false
    }
    val r = route.value
    // Remembered so that the back handler and the top bar's arrow share one stable callback across
    // recompositions.
    val toList = remember { PortalScreenListRoute(route) }
    // System back is intercepted only while one organisation is open, and it returns to the list.
    // On the list, the handler is disabled and back behaves as normal.
    BackHandler(enabled = r is Route.Manage, onBack = toList)
    // The top-bar arrow mirrors system back: it goes to the list while managing, and otherwise
    // leaves through onBack.
    Scaffold(topBar = { HushTopBar("Organisations", if (r is Route.Manage) toList else onBack) }) { pad ->
        val modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)
        // Sign-in is tested first, so a signed-out user sees the form even if the route still
        // holds Manage.
        when {
            !signedIn.value -> LoginView(modifier, PortalScreenSignedInAction(signedIn, route))
            r is Route.Manage -> ManageView(modifier, r.orgId, toList)
            else -> OrgListView(modifier, PortalScreenManageRoute(route), PortalScreenLogout(ctx, signedIn))
        }
    }
}

/**
 * Sign-in form state: the email prefilled from stored prefs (missing becomes empty), an empty
 * voucher, and the error and busy flags. LoginItem reads and writes all of it, and it lasts only
 * while this view stays in composition.
 */
@Composable
private fun LoginView(modifier: Modifier, onSignedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf(PortalPrefs.email(ctx).orEmpty()) }
    val voucher = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LoginItem(email, voucher, error, busy, scope, onSignedIn, ctx)
    }
}

/**
 * Shows the create form, one tile per organisation and a sign-out row. The list starts empty and
 * fills once a resume load returns.
 */
@Composable
private fun OrgListView(modifier: Modifier, onManage: (String) -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val newName = remember { mutableStateOf("") }
    // The create form's type starts as "work" until the user chooses another.
    val newType = remember { mutableStateOf("work") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // Both the create item and the resume load receive this reference, which is how a payment
    // begun in one is picked up by the other.
    val pendingOrgRef = remember { mutableStateOf<String?>(null) }
    val orgs = remember { mutableStateOf<List<PortalApi.Org>>(emptyList()) }
    // On each return to the screen (also from the payment page) a paid org is claimed, then listed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { OrgListViewLoad(pendingOrgRef, ctx, orgs).load() } }
    // Read once per composition, so keys, content types and tiles all index the same snapshot of
    // the list.
    val list = orgs.value
    @Suppress("UNCHECKED_CAST")
    val keyAt = OrgListViewItemKey(OrgIdSelector as kotlin.jvm.functions.Function1<Any, Any>, list)
    // Every org gets the same null content type, so the list treats all tiles as one kind.
    val typeAt = OrgListViewItemContentType(OrgListViewNullContentType, list)
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { with(OrgListViewItem(newName, newType, busy, scope, status, ctx, pendingOrgRef, orgs)) { invoke() } }
        // Count, key and content type all read from list, so each key lines up with the tile drawn
        // at that index.
        items(list.size, { keyAt(it) }, { typeAt(it) }) { i ->
            with(OrgListViewOrgTile(list, onManage)) { invoke(i) }
        }
        item { with(OrgListViewLogout(onLogout)) { invoke() } }
    }
}

/**
 * Shows one organisation: a header, its seats, seat purchase with a payment check, the editable
 * rules, a rule item, and deletion. Every server refresh goes through reloadRules into detail and
 * rules.
 */
@Composable
private fun ManageView(modifier: Modifier, orgId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first load returns, and the header shows a loading title until then.
    val detail = remember { mutableStateOf<PortalApi.OrgDetail?>(null) }
    // Kept apart from detail so that rule edits stay local until reloadRules replaces the list
    // with the server's copy.
    val rules = remember { mutableStateListOf<PortalApi.Rule>() }
    val busy = remember { mutableStateOf(false) }
    // Set only after a purchase starts. While it is non-null, the Verify payment button is shown.
    val seatRef = remember { mutableStateOf<String?>(null) }
    // Keyed on orgId, so opening another organisation loads again. If getOrg returns null, nothing
    // changes and the loading title stays.
    LaunchedEffect(orgId) { reloadRules(rules, ctx, orgId, detail) }
    val d = detail.value
    // With no detail yet, the seat list is empty rather than null.
    val seats = d?.seats.orEmpty()
    // Rules are keyed by position. For three rules this is [0, 1, 2], and it feeds both the key
    // and the row lookup.
    val ruleIdx = rules.indices.toList()
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column {
                Text(d?.org?.name ?: "Loading…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // For example, 3 seats of a 5 limit, code AB12 and version 7 reads "3/5 seats ·
                // code AB12 · policy v7".
                d?.let { Text("${it.org.seats}/${it.org.seatLimit} seats · code ${it.org.code} · policy v${it.version}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        item { SectionLabel("Seats") }
        // Seats are keyed by seat id, so a row keeps its identity when the seat order changes.
        items(seats.size, ManageViewSeatKey({ it.id }, seats), ManageViewSeatContentType(ManageViewSeatDefaultContentType, seats)) { i ->
            ManageViewSeatItem(seats, busy, scope, ctx, orgId, rules, detail)(this, i)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reads the same busy flag as the seat and delete buttons, so no purchase can
                // start while one of their actions runs.
                OutlinedButton(enabled = !busy.value, onClick = {
                    scope.launch {
                        // A start counts as a success only with ok and a non-blank authorization
                        // URL. Anything else shows the server error or a default message.
                        val res = withContext(Dispatchers.IO) { PortalApi.buySeat(ctx, orgId) }
                        // The reference is stored before the payment page opens, so the Verify
                        // payment button is ready when the user comes back.
                        if (res.ok && !res.authorizationUrl.isNullOrBlank()) { seatRef.value = res.ref; openTab(ctx, res.authorizationUrl) }
                        else showToast(ctx, res.error ?: "Couldn't start the purchase.")
                    }
                }) { Text("Buy a seat") }
                // Shown only while a purchase reference is pending.
                seatRef.value?.let { ref ->
                    Button(enabled = !busy.value, onClick = {
                        scope.launch {
                            // A confirmed payment clears the reference, which hides this button,
                            // and reloads so the new seat appears. Otherwise the reference stays
                            // for another try.
                            if (withContext(Dispatchers.IO) { verifySeatCheck(ctx, orgId, ref) }) { seatRef.value = null; reloadRules(rules, ctx, orgId, detail) }
                            else showToast(ctx, "Payment not confirmed yet")
                        }
                    }) { Text("Verify payment") }
                }
            }
        }
        item { SectionLabel("Policy rules") }
        // Keys are indices, so removing a rule shifts the keys of every rule after it.
        items(ruleIdx.size, ManageViewRuleKey({ it }, ruleIdx), ManageViewRuleContentType(ManageViewRuleDefaultContentType, ruleIdx)) { i ->
            ManageViewRuleItem(ruleIdx, rules)(this, i)
        }
        item { ManageViewItemContent(rules, busy, scope, ctx, orgId, detail)(this) }
        item { ManageViewDeleteItem(busy, scope, onBack, ctx, orgId)(this) }
    }
}

/** One seat: its device and status, with approve and revoke. */
@Composable
internal fun ManageViewSeatContent(
    seat: PortalApi.Seat, busy: MutableState<Boolean>, scope: CoroutineScope, ctx: Context, orgId: String,
    rules: SnapshotStateList<PortalApi.Rule>, detail: MutableState<PortalApi.OrgDetail?>,
) {
    // Only the first eight characters of the device hash are shown, and a shorter hash prints
    // whole.
    Text("Device ${seat.deviceHash.take(8)} · ${seat.role}", fontWeight = FontWeight.SemiBold)
    Text(seat.status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approve appears for any status but active, and Revoke for any but revoked. An active
        // seat shows only Revoke, and a seat in any other status shows both.
        if (seat.status != "active") Button(onClick = SeatActionLauncher(scope, busy, ctx, orgId, seat, "active", rules, detail), enabled = !busy.value, content = seatActionLabel("Approve"))
        if (seat.status != "revoked") OutlinedButton(onClick = RevokeSeatLauncher(scope, busy, ctx, orgId, seat, rules, detail), enabled = !busy.value, content = seatActionLabel("Revoke"))
    }
}

/** One policy rule: the app, the networks it is capped on, and an optional time window. */
@Composable
internal fun RuleEditor(rule: PortalApi.Rule, onChange: (PortalApi.Rule) -> Unit, onRemove: () -> Unit) {
    val ctx = LocalContext.current
    val picking = remember { mutableStateOf(false) }
    // A window exists only when both ends are set, so one null end reads as no window.
    val window = rule.startMin != null && rule.endMin != null
    Tile(outlined = true, spacing = 6.dp) {
        // The field shows rule.pkg, so typed text appears only once the parent stores the rule
        // that RuleEditorTextChange sends up.
        OutlinedTextField(rule.pkg, RuleEditorTextChange(onChange, rule), Modifier.fillMaxWidth(), label = { Text("App package") }, singleLine = true)
        TextButton(onClick = { picking.value = true }) { Text("Pick an app") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rule.onMobile, RuleEditorMobileChange(onChange, rule)); Text("Mobile data")
            Checkbox(rule.onWifi, RuleEditorWifiChange(onChange, rule)); Text("Wi-Fi")
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Switch(window, RuleEditorTimeWindow(onChange, rule)); Text("Only at set hours")
        }
        // The start and end buttons appear only while a window is set.
        if (window) Row {
            TextButton(onClick = RuleEditorStartTimePicker(ctx, rule, onChange)) { RuleEditorStartLabel(rule)(this) }
            // endMin is non-null here because window is true. The ?: 0 only satisfies the type,
            // and 600 would show "To 10:00".
            TextButton(onClick = RuleEditorEndTimePicker(ctx, rule, onChange)) { Text("To ${minToTime(rule.endMin ?: 0)}") }
        }
        TextButton(onClick = onRemove) { Text("Remove rule", color = MaterialTheme.colorScheme.error) }
    }
    // Picking an app replaces the package and closes the dialog, while dismissing only closes it.
    if (picking.value) PackagePicker(onPick = { onChange(rule.copy(pkg = it)); picking.value = false }) { picking.value = false }
}

/** Apps to cap: the blockable-app catalog, then the apps installed here. */
@Composable
private fun PackagePicker(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val apps = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Loads once when the dialog opens, and the list stays empty until then.
    LaunchedEffect(Unit) {
        // Catalog entries come first, and distinctBy keeps the first pair per package. An
        // installed app that is also in the catalog keeps its catalog label.
        apps.value = withContext(Dispatchers.IO) {
            (PackagePickerCatalogLoad(ctx).load().map { it.label to it.pkg } +
                PackagePickerInstalledLoad(ctx).load().map { it.label to it.pkg }).distinctBy { it.second }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Pick an app") },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(apps.value) { (label, pkg) -> ListRowTile(title = label, subtitle = pkg, onClick = { onPick(pkg) }) }
            }
        },
    )
}

/**
 * Fetches the organisation on IO. A null result returns early and leaves detail and rules
 * untouched. On success, the rule list is replaced whole, which drops any unsaved local rule
 * edits.
 */
internal suspend fun reloadRules(rules: SnapshotStateList<PortalApi.Rule>, ctx: Context, orgId: String, detail: MutableState<PortalApi.OrgDetail?>) {
    val d = withContext(Dispatchers.IO) { PortalApi.getOrg(ctx, orgId) } ?: return
    detail.value = d
    rules.clear()
    rules.addAll(d.rules)
}

/**
 * Replaces the list only when listOrgs returns non-null, so a failed fetch keeps the current list.
 */
internal suspend fun orgListViewReload(ctx: Context, orgs: MutableState<List<PortalApi.Org>>) {
    withContext(Dispatchers.IO) { PortalApi.listOrgs(ctx) }?.let { orgs.value = it }
}

/**
 * Formats minutes after midnight as two-digit hours and minutes. For example, 545 gives "09:05"
 * and 0 gives "00:00".
 */
internal fun minToTime(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

@Composable
internal fun organisationNameLabel() = Text("Organisation name")

@Composable
internal fun signOutLabel() = Text("Sign out")

/**
 * Holds the delete label lambda once, so every ManageViewDeleteItem passes the same content
 * function.
 */
internal object ComposableSingletonsPortalScreenKt {
    val deleteOrganisationLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Delete organisation", color = MaterialTheme.colorScheme.error) }
}

/**
 * Plain get and set helpers over Compose state. Writing through them triggers recomposition just
 * as assigning value directly does.
 */
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun getBusy(s: MutableState<Boolean>): Boolean = s.value
internal fun setStatus(s: MutableState<String?>, v: String?) { s.value = v }
internal fun getNewName(s: MutableState<String>): String = s.value
internal fun setNewName(s: MutableState<String>, v: String) { s.value = v }
internal fun getNewType(s: MutableState<String>): String = s.value
internal fun setNewType(s: MutableState<String>, v: String) { s.value = v }
internal fun setPendingOrgRef(s: MutableState<String?>, v: String?) { s.value = v }
