package com.welrimex.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.feedback.FeedbackApi
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyPrefs
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.RadioMode
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SegmentedToggle
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.update.UpdateChecker
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: the rows of [SettingsScreenItems], then the redeem dialog when a row asks for it. */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenEarn: () -> Unit,
    onOpenGift: () -> Unit,
    onOpenWork: () -> Unit = OpenWorkNoOp,
    onOpenPortal: () -> Unit = OpenPortalNoOp,
    onOpenHushpals: () -> Unit = OpenHushpalsNoOp,
    onOpenTrail: () -> Unit = OpenTrailNoOp,
    onOpenChangelog: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showRedeem = remember { mutableStateOf(false) }
    val entRefresh = remember { mutableIntStateOf(0) }
    val redeemCode = remember { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }
    Scaffold(topBar = { HushTopBar("Settings", onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = SettingsScreenItems(
                onOpenWallet, onOpenEarn, showRedeem, onOpenGift, onOpenWork, onOpenPortal,
                onOpenHushpals, onOpenTrail, onOpenChangelog, entRefresh,
            ),
        )
    }
    if (showRedeem.value) {
        AlertDialog(
            onDismissRequest = HideRedeemAction(showRedeem),
            title = { Text("Redeem a code") },
            text = {
                OutlinedTextField(
                    redeemCode.value, RedeemCodeChanged(redeemCode),
                    label = { Text("Promo code") }, singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = RedeemClick(scope, redeeming, context, redeemCode, entRefresh, showRedeem),
                    enabled = !redeeming.value && redeemCode.value.isNotBlank(),
                ) { RedeemButtonLabel(redeeming)(this) }
            },
            dismissButton = { TextButton(onClick = HideRedeemAction(showRedeem)) { Text("Cancel") } },
        )
    }
}

internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Small vertical gap between items of the settings list.
     *
     * Fixed 4.dp height with no width, so it only separates neighbouring items vertically.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    // ───────────────────────────────────────────────────────────────────────────
    // RADIOS — choose which transport Nearby uses (Both / Bluetooth / Wi-Fi).
    // ───────────────────────────────────────────────────────────────────────────
    /**
     * The initial mode is read from NearbyPrefs once and kept by remember, so changes made
     * elsewhere while this is shown are not picked up.
     */
    val nearbyRadiosItem: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        var radio by remember { mutableStateOf(NearbyPrefs.radioMode(context)) }

        Tile(highlight = true) {
            Text("Nearby radios", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "How Nearby finds people. Bluetooth needs no Wi-Fi; Wi-Fi is faster on the same network. " +
                    "Using one radio saves battery and shows less presence.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Label order must match both index mappings below: Both 0, Bluetooth 1, Wi-Fi 2.
            val modes = listOf("Both", "Bluetooth", "Wi-Fi")
            // Exhaustive over RadioMode, so a new mode will not compile here until it gets an
            // index.
            val idx = when (radio) {
                RadioMode.BOTH -> 0
                RadioMode.BLUETOOTH -> 1
                RadioMode.WIFI -> 2
            }
            // Each selection is saved to NearbyPrefs before applyRadioMode, which receives only
            // the context.
            SegmentedToggle(
                options = modes,
                selectedIndex = idx,
                onSelect = { sel ->
                    radio = when (sel) {
                        // Any index other than 1 or 2 falls back to BOTH.
                        1 -> RadioMode.BLUETOOTH
                        2 -> RadioMode.WIFI
                        else -> RadioMode.BOTH
                    }
                    NearbyPrefs.setRadioMode(context, radio)
                    NearbyController.applyRadioMode(context)
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    /**
     * Settings list item holding the blocklist card.
     *
     * Calls BlocklistCard with no arguments, so this item passes nothing in.
     */
    val blocklistItem: @Composable LazyItemScope.() -> Unit = {
        BlocklistCard()
    }

    /**
     * Settings list item holding the nearby data card.
     *
     * Calls NearbyDataCard with no arguments, so this item passes nothing in.
     */
    val nearbyDataItem: @Composable LazyItemScope.() -> Unit = {
        NearbyDataCard()
    }

    /**
     * Settings list item holding the feedback card.
     *
     * Calls FeedbackCard with no arguments, so this item passes nothing in.
     */
    val feedbackItem: @Composable LazyItemScope.() -> Unit = {
        FeedbackCard()
    }

    /**
     * Settings list item holding the app updates card.
     *
     * Calls AppUpdatesCard with no arguments, so this item passes nothing in.
     */
    val appUpdatesItem: @Composable LazyItemScope.() -> Unit = {
        AppUpdatesCard()
    }

    /** The Settings list's About line: the installed version. */
    val versionItem: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        Text(
            "Welrimex" + (version?.let { " $it" } ?: ""),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Larger vertical gap in the settings list.
     *
     * At 24.dp, this is six times the 4.dp spacer in topSpacer.
     */
    val endSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * Label of the outlined button that deletes all nearby chats.
     *
     * Only the label; the click handler belongs to the enclosing button.
     */
    val deleteAllNearbyChatsLabel: @Composable RowScope.() -> Unit = {
        Text("Delete all nearby chats")
    }

    /**
     * Label of the text button confirming a delete, in the error colour.
     *
     * The error colour marks the destructive choice; the click handler belongs to the enclosing
     * button.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }
}

/** Premium: the Pro price and checkout, a refresh on return from the payment tab, and the Support ID. */
@Composable
internal fun PremiumCard(refresh: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val pendingRef = remember { mutableStateOf<String?>(null) }
    val unlocked = remember { mutableStateOf(Entitlement.cachedSkus(context).isNotEmpty()) }
    val proPrice = remember { mutableStateOf<Int?>(null) }
    val supportId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(refresh) {
        proPrice.value = withContext(Dispatchers.IO) { PremiumPriceLoader(context)(this) }
        SupportIdLoader(context, supportId).load()
        withContext(Dispatchers.IO) { PremiumEntitlementRefresh(context)(this) }
        unlocked.value = Entitlement.cachedSkus(context).isNotEmpty()
    }
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    DisposableEffect(lifecycle, pendingRef.value) {
        val ref = pendingRef.value
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && ref != null) {
                scope.launch { PremiumRefreshOnResume(context, ref, unlocked, pendingRef, status)(this) }
            }
        }
        lifecycle?.addObserver(observer)
        PremiumCardDisposable(lifecycle, observer)
    }
    Tile(title = "Welrimex Pro", highlight = true) {
        if (unlocked.value) {
            Text("Premium is active on this phone.")
        } else {
            Button(onClick = PremiumCheckoutClick(scope, busy, status, context, pendingRef), enabled = !busy.value) {
                PremiumButtonLabel(busy, proPrice)
            }
        }
        status.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Text("Support ID: ${supportId.value ?: "…"}", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = CopySupportIdAction(clipboard, context, supportId)) { Text("Copy Support ID") }
    }
}

/** Tracker blocklist: how many domains it holds, when it was last updated, and an update. */
@Composable
internal fun BlocklistCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var count by remember { mutableIntStateOf(0) }
    var updated by remember { mutableLongStateOf(FirewallPrefs.blocklistUpdated(context)) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { count = withContext(Dispatchers.IO) { CountBlocklistAction(context)(this) } }
    Tile(title = "Blocklist") {
        Text(
            "%,d domains · ".format(count) +
                if (updated > 0) "updated " + DateFormat.getDateInstance().format(Date(updated)) else "never updated",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
            enabled = !busy,
            onClick = {
                busy = true; status = null
                scope.launch {
                    val r = withContext(Dispatchers.IO) { UpdateBlocklistAction(context)(this) }
                    r.onSuccess { status = "Updated: %,d domains".format(it) }
                        .onFailure { status = "Couldn't update the blocklist: ${it.message}" }
                    count = withContext(Dispatchers.IO) { CountBlocklistAction(context)(this) }
                    updated = FirewallPrefs.blocklistUpdated(context)
                    busy = false
                }
            },
        ) { Text(if (busy) "Updating…" else "Update blocklist") }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Nearby chats live only on this phone; this deletes all of them after a confirm. */
@Composable
internal fun NearbyDataCard() {
    val context = LocalContext.current
    val confirm = remember { mutableStateOf(false) }
    Tile(title = "Nearby data", description = "Nearby chats and contacts are kept encrypted on this phone only.") {
        OutlinedButton(onClick = { confirm.value = true }, content = ComposableSingletonsSettingsScreenKt.deleteAllNearbyChatsLabel)
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = NearbyDataCardDismiss(confirm),
            title = { Text("Delete all nearby chats?") },
            text = { Text("Messages, Hushpals and security codes are removed from this phone. This can't be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        NearbyRepository.wipe()
                        confirm.value = false
                        Toast.makeText(context, "Nearby chats deleted", Toast.LENGTH_SHORT).show()
                    },
                    content = ComposableSingletonsSettingsScreenKt.deleteConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = NearbyDataCardDismiss(confirm)) { Text("Cancel") } },
        )
    }
}

/** Feedback: a category, the message and an optional email, sent through [FeedbackApi]. */
@Composable
internal fun FeedbackCard(initialCategory: String = FeedbackApi.CATEGORIES.first().first) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var category by remember { mutableStateOf(initialCategory) }
    var message by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    Tile(title = "Send feedback") {
        SegmentedToggle(
            options = FeedbackApi.CATEGORIES.map { it.second },
            selectedIndex = FeedbackApi.CATEGORIES.indexOfFirst { it.first == category },
            onSelect = { category = FeedbackApi.CATEGORIES[it].first },
        )
        OutlinedTextField(message, { message = it }, label = { Text("Message") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(email, { email = it }, label = { Text("Email (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(
            enabled = !sending,
            onClick = {
                sending = true; status = null
                scope.launch {
                    val r = withContext(Dispatchers.IO) { FeedbackApi.submit(context, message, category, email) }
                    sending = false
                    r.onSuccess { message = ""; status = "Thanks — your feedback was sent." }
                        .onFailure { status = it.message }
                }
            },
        ) { Text(if (sending) "Sending…" else "Send") }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Report a problem: the feedback form, opened on the bug category. */
@Composable
fun ReportScreen(onBack: () -> Unit) {
    Scaffold(topBar = { HushTopBar("Report a problem", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) { FeedbackCard("bug") }
    }
}

/** App updates: a check against the signed release manifest, then the verified install. */
@Composable
internal fun AppUpdatesCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val available = remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
    val installing = remember { mutableStateOf(false) }
    Tile(title = "App updates") {
        OutlinedButton(onClick = CheckUpdatesAction(scope, checking, status, available, context), enabled = !checking.value) {
            Text(if (checking.value) "Checking…" else "Check for updates")
        }
        if (status.value.isNotEmpty()) Text(status.value, style = MaterialTheme.typography.bodySmall)
        available.value?.let { u ->
            Button(onClick = InstallUpdateAction(scope, installing, context, u, status), enabled = !installing.value) {
                with(InstallButtonLabel(u, installing)) { Content() }
            }
        }
    }
}
