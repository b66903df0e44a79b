/*
 * Builds the wallet screen in Compose: a balance card with funding buttons, a one-tap data or
 * airtime purchase card, and an editor for the auto top-up rule. WalletScreen loads the balance,
 * the sponsored caps and the rule off the main thread whenever its refresh key changes, then hands
 * the state holders to the list content. While a funding reference is pending, each resume of the
 * host lifecycle launches a status check that gets those same holders. Every card keeps its form
 * in MutableState objects and passes the holders, not their values, to its action factories, so a
 * click reads the values current at that moment. The getters and setters at the end give code
 * outside the composables the same access.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SectionLabel
import com.welrimex.app.ui.components.SegmentedToggle
import com.welrimex.app.ui.components.StatusChip
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.wallet.WalletApi
import com.welrimex.app.wallet.WalletAutoTopUp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Formats an amount in kobo as whole naira. */
private fun ngn(kobo: Long) = "₦" + "%,d".format(kobo / 100)
/** Formats a whole-naira amount. */
internal fun ngnInt(naira: Int) = "₦" + "%,d".format(naira)

/** Wallet screen: verified balance, funding, one-tap purchases and the
 *  auto top-up rule. */
@Composable
fun WalletScreen(onBack: () -> Unit) {
    // Each state is kept twice: as the MutableState holder, which is passed to helpers and
    // coroutines, and as a delegated var for plain reads and writes here. Both refer to the same
    // value.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping this counter re-runs the load effect below. That is the only way the screen reloads
    // its data.
    val refreshKeyState = remember { mutableStateOf(0) }; var refreshKey by refreshKeyState
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    // Null means no balance is known. BalanceCard shows an ellipsis while loading and a dash plus
    // a retry button afterwards.
    val balanceState = remember { mutableStateOf<WalletApi.Balance?>(null) }; var balance by balanceState
    // Sponsored caps, fetched with the balance.
    val capsState = remember { mutableStateOf<List<WalletApi.SponsoredCap>>(emptyList()) }; var caps by capsState
    // Null means no rule is saved. RuleEditor then fills its form with defaults.
    val ruleState = remember { mutableStateOf<WalletApi.Rule?>(null) }; var rule by ruleState
    // Loaded together with the rule.
    val walletProState = remember { mutableStateOf(false) }; var walletPro by walletProState
    // Status text. It is written through statusState by the funding check launched on resume.
    val statusState = remember { mutableStateOf<String?>(null) }; var status by statusState
    // Reference of a funding payment still open in the browser tab.
    val pendingFundRefState = remember { mutableStateOf<String?>(null) }; var pendingFundRef by pendingFundRefState
    // Keyed on refreshKey, so this runs on first composition and again after each bump. A bump
    // made while a load is still running cancels that load and starts a new one.
    LaunchedEffect(refreshKey) {
        loading = true
        // The loader returns three parts: the balance, the caps, and a result carrying both the
        // rule and the Wallet Pro flag. It runs on Dispatchers.IO so the main thread is not
        // blocked.
        val (b, c, r) = withContext(Dispatchers.IO) { loadWalletData(ctx) }
        balance = b; caps = c; rule = r.rule; walletPro = r.walletPro
        // The rule is cached as soon as it loads. With no rule saved, this caches disabled with a
        // threshold of 1024 MB, the same default RuleEditor shows.
        WalletAutoTopUp.cacheRule(ctx, r.rule?.enabled == true, r.rule?.thresholdMb ?: 1024)
        loading = false
    }
    // Funding finishes in a browser tab; verify the pending reference each
    // time the screen resumes.
    val lifecycle = (ctx as? LifecycleOwner)?.lifecycle
    // Keyed on pendingFundRef, so the observer is replaced whenever the reference changes. Each
    // observer captures that moment's reference in ref. When the reference is null, resumes do
    // nothing.
    DisposableEffect(lifecycle, pendingFundRef) {
        val ref = pendingFundRef
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME && ref != null) {
                // The check runs in the composition's scope, so it is cancelled if WalletScreen
                // leaves composition. It gets the holders themselves so it can read and write them
                // after later recompositions.
                scope.launch { awaitFundStatus(ref, statusState, pendingFundRefState, refreshKeyState) }
            }
        }
        // If the context is not a LifecycleOwner, lifecycle is null and no resume check is ever
        // registered.
        lifecycle?.addObserver(obs)
        onDispose { lifecycle?.removeObserver(obs) }
    }

    // The list body is built by a factory from the state holders. The cards read current values
    // without WalletScreen passing snapshots.
    Scaffold(topBar = { HushTopBar("Wallet", onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = WalletScreenLazyColumnContent(
                balanceState, loadingState, refreshKeyState, scope, ctx, statusState, pendingFundRefState,
                capsState, walletProState, ruleState,
            ),
        )
    }
}

/** The list's section labels above the spend card and the Wallet Pro rule. */
internal val spendSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionLabel("Buy data or airtime") }
/**
 * Section label above the auto top-up rule editor. Like spendSectionHeader, it is a LazyItemScope
 * lambda so it can be used directly as list item content.
 */
internal val proSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionLabel("Wallet Pro · auto top-up") }

/**
 * Shows the balance, with a retry when loading fails, and offers funding. onFund gets either a
 * preset amount or the typed amount.
 */
@Composable
internal fun BalanceCard(
    balance: WalletApi.Balance?, loading: Boolean,
    onRefresh: () -> Unit, onFund: (Int) -> Unit,
) {
    // Plain remember: the typed amount survives recomposition but is lost if the card leaves
    // composition.
    val customAmt = remember { mutableStateOf("") }
    Tile(highlight = true) {
        Text("Connectivity reserve", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        // The balance check comes first, so during a refresh the previous balance stays visible
        // instead of the ellipsis.
        Text(
            when {
                balance != null -> ngn(balance.balanceKobo)
                loading -> "…"
                else -> "—"
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        // Balance didn't load: say why and offer a retry instead of a bare dash.
        if (balance == null && !loading) {
            Text(
                "Couldn't load your verified balance. Check your connection.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // onRefresh is expected to bump WalletScreen's refresh key, which restarts the load.
            OutlinedButton(onClick = onRefresh) { Text("Retry") }
        }
        Text("Add money", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        // Three equal-width quick amounts.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each preset gets its own click action with the amount bound in. The buttons share
            // the row equally through weight(1f).
            listOf(500, 1000, 2000).forEach { amt ->
                OutlinedButton(onClick = BalanceCardPresetAction(onFund, amt), modifier = Modifier.weight(1f)) { BalanceCardPresetLabel(amt)(this) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = customAmt.value, onValueChange = BalanceCardAmountFilter(customAmt),
                label = { Text("Other amount") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            // Text that does not parse as an Int counts as 0. For example, empty text, "abc" and
            // "99999999999" (past Int range) all keep Continue disabled, while "50" enables it.
            Button(
                onClick = BalanceCardFundAction(onFund, customAmt),
                enabled = (customAmt.value.toIntOrNull() ?: 0) >= 50,
            ) { Text("Continue") }
        }
    }
}

/**
 * Read and write the custom amount holder for code outside BalanceCard.
 */
internal fun balanceCardAmount(amount: MutableState<String>) = amount.value
internal fun setBalanceCardAmount(amount: MutableState<String>, v: String) { amount.value = v }

/** One-tap data or airtime purchase, paid from the wallet or a sponsored cap. */
@Composable
internal fun SpendCard(
    balanceKobo: Long,
    caps: List<WalletApi.SponsoredCap>,
    onSpent: (String) -> Unit,
) {
    // Buys data or airtime for a recipient from the own wallet or one sponsored cap. The plan list
    // is refetched when the network or type changes, and the submit action reads every field from
    // its holder at click time.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 is the own wallet; 1.. are the sponsored caps in order.
    val sourceIdxState = remember { mutableStateOf(0) }; var sourceIdx by sourceIdxState
    // Each source label carries its remaining amount.
    val labels = remember(caps, balanceKobo) {
        listOf("My wallet · ${ngn(balanceKobo)}") +
            caps.map { c -> "${c.tag} · ${ngn(c.remainingKobo)}" }
    }
    // A list of pairs: first is the network code sent with purchases, second is the label shown on
    // the toggle.
    val networks = BuyApi.NETWORKS
    // Not keyed, so the chosen network and type survive a change in balance or caps.
    val netIdxState = remember { mutableStateOf(0) }; var netIdx by netIdxState
    val typeIdxState = remember { mutableStateOf(0) }; var typeIdx by typeIdxState // 0 Data · 1 Airtime
    // Prefilled once from the device's own number when it is known, and empty otherwise. It is not
    // refreshed later.
    val recipientState = remember { mutableStateOf(BuyApi.selfNumber(ctx) ?: "") }; var recipient by recipientState
    // The network code and type string are derived on each recomposition and used as effect keys
    // and in the submit action.
    val network = networks[netIdx].first
    val type = if (typeIdx == 0) "data" else "airtime"
    val amountNgnState = remember { mutableStateOf("") }; var amountNgn by amountNgnState
    val plansState = remember { mutableStateOf<List<Plan>>(emptyList()) }; var plans by plansState
    val planMenuState = remember { mutableStateOf(false) }; var planMenu by planMenuState
    val selectedPlanState = remember { mutableStateOf<Plan?>(null) }; var selectedPlan by selectedPlanState
    // Switching network or type clears the chosen plan and cancels a fetch still in flight, so a
    // stale network's list cannot overwrite the new one. For airtime no fetch runs and the old
    // list stays, hidden.
    LaunchedEffect(network, typeIdx) {
        selectedPlan = null
        if (type == "data") plans = withContext(Dispatchers.IO, spendCardFetchPlans(ctx, network))
    }
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Idempotency key for one purchase attempt; rotated after each submit.
    val idemKeyState = remember { mutableStateOf(WalletApi.newIdemKey()) }; var idemKey by idemKeyState
    Tile {
        // With no caps there is only one source, so the toggle is hidden and sourceIdx stays at 0.
        if (labels.size > 1) {
            // Past three sources the amounts are dropped to keep labels short.
            val srcRows = if (labels.size <= 3) labels
                else listOf("My wallet") + caps.map { it.tag }
            // sourceIdx is not keyed to caps. If caps shrink, a stored index could point past the
            // end, so the shown selection is clamped. For example, index 3 with two caps shows
            // index 2.
            SegmentedToggle(
                options = srcRows,
                selectedIndex = sourceIdx.coerceIn(0, labels.size - 1),
                onSelect = sourceIndexChanged(sourceIdxState),
            )
        }
        // netIdx indexes the same NETWORKS list used for network above, so the toggle order must
        // match that list.
        SegmentedToggle(
            options = networks.map { it.second },
            selectedIndex = netIdx,
            onSelect = networkIndexChanged(netIdxState),
        )
        SegmentedToggle(
            options = listOf("Data", "Airtime"),
            selectedIndex = typeIdx,
            onSelect = typeIndexChanged(typeIdxState),
        )
        OutlinedTextField(
            value = recipient,
            onValueChange = spendRecipientChanged(recipientState),
            label = { Text("Recipient number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        // Data pays for a listed plan; airtime takes a typed amount. Only the field for the
        // current type is shown.
        if (type == "data") {
            Box {
                // The button doubles as the selection display: it shows the chosen plan's label
                // and price, or a prompt.
                OutlinedButton(onClick = OpenPlanMenu(planMenuState), modifier = Modifier.fillMaxWidth()) {
                    val p = selectedPlan
                    Text(
                        p?.let { "${it.label} · ${ngnInt(it.priceNgn)}" } ?: "Choose a data plan",
                    )
                }
                // The dropdown writes the selected plan and closes the menu through the holders.
                // RuleEditor uses the same builder.
                DropdownMenu(
                    expanded = planMenu, onDismissRequest = closePlanMenu(planMenuState),
                    content = planDropdownContent(plansState, planMenuState, selectedPlanState),
                )
            }
        } else {
            OutlinedTextField(
                value = amountNgn,
                onValueChange = amountDigitsFilter(amountNgnState),
                label = { Text("Amount (₦)  — min ₦50") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The label mirrors what will be charged. For example, a ₦1,000 plan gives "Pay ₦1,000
        // from wallet". Without a plan or amount it falls back to the generic text.
        val payLabel = if (type == "data") {
            selectedPlan?.let { "Pay ${ngnInt(it.priceNgn)} from wallet" }
                ?: "Pay from wallet"
        } else {
            amountNgn.toIntOrNull()?.let { "Pay ${ngnInt(it)} from wallet" }
                ?: "Pay from wallet"
        }
        // Airtime needs at least ₦50: "49" keeps the button disabled and "050" parses to 50 and
        // enables it. busy blocks a second tap while a purchase is in flight.
        val canPay = !busy && recipient.isNotBlank() && (
            if (type == "data") selectedPlan != null else (amountNgn.toIntOrNull() ?: 0) >= 50
            )
        // The action gets the holders plus the network code and type of this composition. It reads
        // the recipient, source, plan, amount and idempotency key when tapped.
        Button(
            enabled = canPay,
            onClick = SpendCardSubmit(
                onSpent, scope, recipientState, busyState, caps, sourceIdxState, ctx, network, type,
                selectedPlanState, amountNgnState, idemKeyState,
            ),
            content = spendPayButtonLabel(payLabel, busyState),
        )
    }
}

/** Editor for the auto top-up rule, with a summary of the saved rule above it. */
@Composable
internal fun RuleEditor(rule: WalletApi.Rule?, onSave: (String) -> Unit) {
    // Edits a local copy of the rule and sends it only through the save action. The summary above
    // the form always describes the saved rule, not the edits.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val networks = BuyApi.NETWORKS
    // Keyed on rule, so when a new rule object arrives after a save or reload, every form field
    // resets to its values. The plans list, menu state and busy flag are not keyed and carry over.
    val enabledState = remember(rule) { mutableStateOf(rule?.enabled == true) }; var enabled by enabledState
    val netIdxState = remember(rule) {
        // indexOfFirst gives -1 for an unknown network or a null rule, and the clamp turns that
        // into the first network.
        mutableStateOf(networks.indexOfFirst { it.first == rule?.network }.coerceAtLeast(0))
    }; var netIdx by netIdxState
    // Any type other than "airtime", including a null rule, starts the form on Data.
    val typeIdxState = remember(rule) { mutableStateOf(if (rule?.type == "airtime") 1 else 0) }; var typeIdx by typeIdxState
    val recipientState = remember(rule) {
        mutableStateOf(rule?.recipient ?: BuyApi.selfNumber(ctx) ?: "")
    }; var recipient by recipientState
    val amountState = remember(rule) { mutableStateOf(rule?.amountNgn?.toString() ?: "") }; var amount by amountState
    // Defaults when no rule exists: 1024 MB per day and a cooldown of 1440 minutes.
    val thresholdState = remember(rule) { mutableStateOf((rule?.thresholdMb ?: 1024).toString()) }; var threshold by thresholdState
    val cooldownState = remember(rule) { mutableStateOf((rule?.cooldownMin ?: 1440).toString()) }; var cooldown by cooldownState
    val plansState = remember { mutableStateOf<List<Plan>>(emptyList()) }; var plans by plansState
    val planMenuState = remember { mutableStateOf(false) }; var planMenu by planMenuState
    val selectedPlanState = remember(rule) { mutableStateOf<Plan?>(null) }; var selectedPlan by selectedPlanState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Derived per recomposition from the indices and used as effect keys and in the save action.
    val network = networks[netIdx].first
    val type = if (typeIdx == 0) "data" else "airtime"
    // Reload plans for the chosen network, and again for a refreshed rule (which resets the
    // selection); keep the current selection if it is still offered, otherwise fall back to the
    // rule's saved package.
    LaunchedEffect(network, typeIdx, rule) {
        // For airtime nothing is fetched and the plans list and selection are left as they are.
        if (type != "data") return@LaunchedEffect
        val list = withContext(Dispatchers.IO, spendCardFetchPlans(ctx, network))
        plans = list
        // Prefers the plan already picked if the new list still has its package code. Otherwise it
        // falls back to the saved rule's package, and then to null, which keeps Save disabled
        // until a plan is chosen.
        selectedPlan = list.find {
            it.packageCode == selectedPlan?.packageCode
        } ?: list.find { it.packageCode == rule?.packageCode }
    }

    Tile {
        // Summary of the saved rule.
        if (rule != null) {
            // The lookup uses plans, which holds the list for the network selected in the form. If
            // no plan with the saved package code is listed there, the generic phrase is shown.
            val plan = if (rule.type == "data") {
                plans.find { it.packageCode == rule.packageCode }
                    ?.let { "${it.label} · ${ngnInt(it.priceNgn)}" }
                    ?: "your saved data plan"
            } else {
                "${ngnInt(rule.amountNgn ?: 0)} airtime"
            }
            // An unknown network code is shown as the code in upper case.
            val netLabel = networks.firstOrNull { it.first == rule.network }?.second
                ?: rule.network.uppercase()
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Your auto top-up",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                StatusChip(
                    if (rule.enabled) "ON" else "OFF",
                    if (rule.enabled) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A blank recipient shows as a dash. The threshold uses grouping digits, so 1024 reads
            // as "1,024 MB".
            Text(
                "Buys $plan ($netLabel) to ${rule.recipient.ifBlank { "—" }} " +
                    "when you pass ${"%,d".format(rule.thresholdMb)} MB of " +
                    "mobile data in a day.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // lastFiredAt is treated as epoch milliseconds and shown relative to now at minute
            // resolution, such as "5 minutes ago". Null reads "never yet".
            Text(
                "Last ran: " + (rule.lastFiredAt?.let {
                    DateUtils.getRelativeTimeSpanString(
                        it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    ).toString()
                } ?: "never yet"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (rule == null) "Enable auto top-up" else "Edit",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text("Buys the plan below when you've used a lot of mobile data.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The switch changes only the local enabled flag. It has no effect until the rule is
            // saved.
            Switch(checked = enabled, onCheckedChange = RuleEditorEnabledChange(enabledState))
        }
        // Same order and labels as SpendCard's network toggle, so netIdx maps back to the same
        // network code.
        SegmentedToggle(networks.map { it.second }, netIdx, RuleEditorNetworkChange(netIdxState))
        SegmentedToggle(listOf("Data", "Airtime"), typeIdx, RuleEditorTypeChange(typeIdxState))
        // Data picks a listed package; only airtime takes a typed amount.
        if (type == "data") {
            Box {
                // The button content reads selectedPlanState directly, so it updates when the
                // dropdown or the effect above changes the selection.
                OutlinedButton(
                    onClick = RuleEditorPlanMenuOpen(planMenuState), modifier = Modifier.fillMaxWidth(),
                    content = ruleEditorPlanLabel(selectedPlanState),
                )
                DropdownMenu(
                    expanded = planMenu, onDismissRequest = ClosePlanMenu(planMenuState),
                    content = planDropdownContent(plansState, planMenuState, selectedPlanState),
                )
            }
        } else {
            OutlinedTextField(
                value = amount,
                onValueChange = amountDigitsFilter(amountState),
                label = { Text("Airtime amount (₦)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Unlike SpendCard, an empty saved recipient falls back to the device number only when the
        // rule itself is null.
        OutlinedTextField(
            value = recipient,
            onValueChange = recipientChanged(recipientState),
            label = { Text("Recipient number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The threshold and cooldown are edited as text and only parsed when saving. The
            // defaults above prefill them.
            OutlinedTextField(
                value = threshold,
                onValueChange = thresholdDigitsFilter(thresholdState),
                label = { Text("MB/day") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = cooldown,
                onValueChange = cooldownDigitsFilter(cooldownState),
                label = { Text("Min apart") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }
        Text("Needs Usage Access so we can tell when data is low. " +
            "Every purchase is server-checked against your balance.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // Besides a recipient and a plan (or at least ₦50 of airtime), the cooldown must parse to
        // 5 or more. For example, "4", empty text and "abc" all keep Save disabled.
        val canSave = !busy && recipient.isNotBlank() && (
            if (type == "data") selectedPlan != null else (amount.toIntOrNull() ?: 0) >= 50
            ) && (cooldown.toIntOrNull() ?: 0) >= 5
        // The save action gets the holders and reads the edited values when tapped. It is also
        // given busyState, which blocks repeat taps through canSave.
        Button(
            enabled = canSave,
            onClick = SaveRuleAction(
                onSave, scope, recipientState, busyState, ctx, network, type, enabledState,
                selectedPlanState, amountState, thresholdState, cooldownState,
            ),
        ) { RuleEditorSaveLabel(busyState)(this) }
    }
}

/** Opens a URL in a Custom Tab, falling back to a plain browser intent. */
internal fun openTab(ctx: Context, url: String) {
    // Both launch attempts are wrapped in runCatching. Any exception from the Custom Tab launch
    // triggers the ACTION_VIEW fallback, and a failed fallback is dropped without notice.
    val uri = Uri.parse(url)
    runCatching { CustomTabsIntent.Builder().build().launchUrl(ctx, uri) }
        .onFailure { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) } }
}

/**
 * Plain reads of RuleEditor's state holders, for code outside the composable, such as the save
 * action, that holds only the holders.
 */
internal fun ruleEditorRecipient(recipient: MutableState<String>) = recipient.value
internal fun ruleEditorEnabled(enabled: MutableState<Boolean>) = enabled.value
internal fun ruleEditorPlan(selectedPlan: MutableState<Plan?>) = selectedPlan.value
internal fun ruleEditorAmount(amount: MutableState<String>) = amount.value
internal fun ruleEditorThresholdMb(thresholdMb: MutableState<String>) = thresholdMb.value
internal fun ruleEditorCooldownMin(cooldownMin: MutableState<String>) = cooldownMin.value
/**
 * Plain writes to the holders. Each write to a MutableState schedules recomposition of every
 * composable that read it, for example re-enabling the Save button when busy goes back to false.
 */
internal fun setRuleEditorBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun ruleEditorBusy(busy: MutableState<Boolean>) = busy.value
internal fun setRuleEditorEnabled(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }
/**
 * Setters for the toggles and the plan menu. Changing netIdx or typeIdx also changes the keys of
 * RuleEditor's plan-loading effect, which refetches the plans.
 */
internal fun setRuleEditorNetIdx(netIdx: MutableState<Int>, value: Int) { netIdx.value = value }
internal fun setRuleEditorTypeIdx(typeIdx: MutableState<Int>, value: Int) { typeIdx.value = value }
internal fun setRuleEditorPlanMenu(planMenu: MutableState<Boolean>, value: Boolean) { planMenu.value = value }
