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
private fun ngnInt(naira: Int) = "₦" + "%,d".format(naira)

/** Wallet screen: verified balance, funding, one-tap purchases and the
 *  auto top-up rule. */
@Composable
fun WalletScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var refreshKey by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var balance by remember { mutableStateOf<WalletApi.Balance?>(null) }
    // Sponsored caps, fetched with the balance.
    var caps by remember { mutableStateOf<List<WalletApi.SponsoredCap>>(emptyList()) }
    var rule by remember { mutableStateOf<WalletApi.Rule?>(null) }
    // Loaded together with the rule.
    var walletPro by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Reference of a funding payment still open in the browser tab.
    var pendingFundRef by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(refreshKey) {
        loading = true
        // One fetch fills balance, caps, rule and the wallet-pro flag, so they always come from
        // the same round trip.
        val (b, c, r) = withContext(Dispatchers.IO) { fetchWalletState(ctx) }
        balance = b; caps = c; rule = r.rule; walletPro = r.walletPro
        // With no saved rule this caches "off" with the 1024 MB default, the same default the
        // editor shows.
        WalletAutoTopUp.cacheRule(ctx, r.rule?.enabled == true, r.rule?.thresholdMb ?: 1024)
        loading = false
    }
    // Funding finishes in a browser tab; verify the pending reference each
    // time the screen resumes.
    val lifecycle = (ctx as? LifecycleOwner)?.lifecycle
    // Keyed on the pending reference so the observer always holds the current one and is swapped
    // when it changes. An observer added while the screen is already resumed gets ON_RESUME at
    // once, so a reference is checked as soon as it is set and again on every later resume.
    DisposableEffect(lifecycle, pendingFundRef) {
        val ref = pendingFundRef
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME && ref != null) {
                scope.launch {
                    // A failed check leaves the reference pending and the status untouched, so the
                    // next resume tries it again.
                    if (withContext(Dispatchers.IO) { WalletApi.verifyFunding(ref) }) {
                        status = "Payment received."
                        pendingFundRef = null
                        // Bumping the key re-runs the fetch above so the balance shows the funded
                        // amount.
                        refreshKey++
                    }
                }
            }
        }
        lifecycle?.addObserver(obs)
        onDispose { lifecycle?.removeObserver(obs) }
    }

    Scaffold(topBar = { HushTopBar("Wallet", onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                BalanceCard(
                    balance, loading,
                    onRefresh = { refreshKey++ },
                    onFund = { naira ->
                        scope.launch {
                            val fund = withContext(Dispatchers.IO) { WalletApi.startFunding(ctx, naira) }
                            if (fund == null) {
                                status = "Couldn't start the payment. Try again."
                            } else {
                                // Stored before the tab opens so that the resume on return finds
                                // it.
                                pendingFundRef = fund.reference
                                openTab(ctx, fund.authorizationUrl)
                            }
                        }
                    },
                )
            }
            // The status line is its own list item and takes no space until a message exists.
            status?.let { msg -> item { Text(msg) } }
            item {
                // Until the balance loads, the wallet source is labelled as ₦0.
                SpendCard(balance?.balanceKobo ?: 0L, caps) { msg ->
                    status = msg
                    refreshKey++
                }
            }
            // The rule editor is only offered when the rule fetch reports wallet-pro.
            if (walletPro) {
                item {
                    RuleEditor(rule) { msg ->
                        status = msg
                        refreshKey++
                    }
                }
            }
        }
    }
}

@Composable
private fun BalanceCard(
    balance: WalletApi.Balance?, loading: Boolean,
    onRefresh: () -> Unit, onFund: (Int) -> Unit,
) {
    var customAmt by remember { mutableStateOf("") }
    Tile(accent = MaterialTheme.colorScheme.primary) {
        Text("Connectivity reserve", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Text(
            when {
                // Kobo are divided down to whole naira, dropping any remainder. For example,
                // 12,399 kobo shows as ₦123.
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
            OutlinedButton(onClick = onRefresh) { Text("Retry") }
        }
        Text("Add money", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        // Three equal-width quick amounts.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Quick amounts are whole naira, and onFund receives naira, not kobo.
            listOf(500, 1000, 2000).forEach { amt ->
                OutlinedButton(onClick = { onFund(amt) }, modifier = Modifier.weight(1f)) {
                    Text(ngnInt(amt))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = customAmt, onValueChange = { customAmt = it },
                label = { Text("Other amount") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { onFund(customAmt.toIntOrNull() ?: 0) },
                enabled = (customAmt.toIntOrNull() ?: 0) >= 50,
            ) { Text("Continue") }
        }
    }
}

/** One-tap data or airtime purchase, paid from the wallet or a sponsored cap. */
@Composable
private fun SpendCard(
    balanceKobo: Long,
    caps: List<WalletApi.SponsoredCap>,
    onDone: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 is the own wallet; 1.. are the sponsored caps in order.
    var sourceIdx by remember { mutableStateOf(0) }
    // Each source label carries its remaining amount.
    val labels = remember(caps, balanceKobo) {
        listOf("My wallet · ${ngn(balanceKobo)}") +
            caps.map { c -> "${c.tag} · ${ngn(c.remainingKobo)}" }
    }
    val networks = BuyApi.NETWORKS
    var netIdx by remember { mutableStateOf(0) }
    var typeIdx by remember { mutableStateOf(0) } // 0 Data · 1 Airtime
    // With no known own number this starts empty, and paying stays disabled until a recipient is
    // typed.
    var recipient by remember { mutableStateOf(BuyApi.selfNumber(ctx) ?: "") }
    val network = networks[netIdx].first
    val type = if (typeIdx == 0) "data" else "airtime"
    var amountNgn by remember { mutableStateOf("") }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var planMenu by remember { mutableStateOf(false) }
    var selectedPlan by remember { mutableStateOf<Plan?>(null) }
    // A network or type change drops the chosen plan, since packages differ per network. Plans are
    // fetched only for data, so airtime leaves the old list in place, unused and hidden.
    LaunchedEffect(network, typeIdx) {
        selectedPlan = null
        if (type == "data") plans = withContext(Dispatchers.IO) { fetchPlans(ctx, network) }
    }
    var busy by remember { mutableStateOf(false) }
    // Idempotency key for one purchase attempt; rotated after each submit.
    var idemKey by remember { mutableStateOf(WalletApi.newIdemKey()) }
    Tile {
        if (labels.size > 1) {
            // Past three sources the amounts are dropped to keep labels short.
            val srcRows = if (labels.size <= 3) labels
                else listOf("My wallet") + caps.map { it.tag }
            SegmentedToggle(
                options = srcRows,
                selectedIndex = sourceIdx.coerceIn(0, labels.size - 1),
                onSelect = { sourceIdx = it },
            )
        }
        SegmentedToggle(
            options = networks.map { it.second },
            selectedIndex = netIdx,
            onSelect = { netIdx = it },
        )
        SegmentedToggle(
            options = listOf("Data", "Airtime"),
            selectedIndex = typeIdx,
            onSelect = { typeIdx = it },
        )
        OutlinedTextField(
            value = recipient,
            onValueChange = { recipient = it },
            label = { Text("Recipient number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        if (type == "data") {
            Box {
                OutlinedButton(onClick = { planMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    val p = selectedPlan
                    Text(
                        p?.let { "${it.label} · ${ngnInt(it.priceNgn)}" } ?: "Choose a data plan",
                    )
                }
                DropdownMenu(expanded = planMenu, onDismissRequest = { planMenu = false }) {
                    plans.forEach { p ->
                        DropdownMenuItem(
                            text = { Text("${p.label} · ${ngnInt(p.priceNgn)}") },
                            onClick = { selectedPlan = p; planMenu = false },
                        )
                    }
                }
            }
        } else {
            OutlinedTextField(
                value = amountNgn,
                onValueChange = { amountNgn = it },
                label = { Text("Amount (₦)  — min ₦50") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        val payLabel = if (type == "data") {
            selectedPlan?.let { "Pay ${ngnInt(it.priceNgn)} from wallet" }
                ?: "Pay from wallet"
        } else {
            amountNgn.toIntOrNull()?.let { "Pay ${ngnInt(it)} from wallet" }
                ?: "Pay from wallet"
        }
        val canPay = !busy && recipient.isNotBlank() && (
            if (type == "data") selectedPlan != null else (amountNgn.toIntOrNull() ?: 0) >= 50
            )
        Button(
            enabled = canPay,
            onClick = {
                busy = true
                val nw = network
                val ty = type
                val keepKey = idemKey // captured for this submit, not read live
                // Data carries the selected package; airtime sends the typed amount.
                val planItem = selectedPlan
                val amountKobo =
                    if (ty == "data") (planItem?.priceNgn ?: 0).toLong() * 100
                    else (amountNgn.toIntOrNull() ?: 0).toLong() * 100
                val sponsored = caps.getOrNull(sourceIdx - 1)
                scope.launch {
                    val out = withContext(Dispatchers.IO) {
                        // Without a signed-in client, no request is made and only the message is
                        // returned.
                        val s = WalletApi.client(ctx) ?: return@withContext "Not signed in."
                        // A deferred outcome is reported as still settling,
                        // not as a failure.
                        when (
                            val o = BuyApi.purchaseKobo(
                                s.service,
                                keepKey,
                                BuyApi.PurchaseParams(
                                    accessToken = s.accessToken,
                                    recipient = recipient,
                                    network = nw,
                                    type = ty,
                                    amountKobo = amountKobo,
                                    dataPlan = planItem?.label,
                                    source = sponsored?.let { WalletApi.PurchaseSource.sponsoredSource(it.uid) }
                                        ?: WalletApi.PurchaseSource.selfSource(),
                                ),
                            )
                        ) {
                            is BuyApi.VendOutcome.Settled -> {
                                val r = o.result
                                // A settled result can still be undelivered. That case shows the
                                // vendor code, or "?" when none is given.
                                if (r.delivered) {
                                    "✓ Sent ₦${"%,d".format(r.amountKobo / 100)} to $recipient. Balance ₦${"%,d".format(r.balanceKobo / 100)}."
                                } else {
                                    "Didn't deliver — vendor: ${r.responseCode ?: "?"}. You were not charged."
                                }
                            }
                            is BuyApi.VendOutcome.Deferred ->
                                "Vendor is still settling — payment recorded, your data should arrive shortly."
                            is BuyApi.VendOutcome.Refused ->
                                buyRefusalMessage(o.detail)
                            is BuyApi.VendOutcome.Failed ->
                                "Service unavailable (HTTP ${o.code}). Not charged."
                        }
                    }
                    // Runs after every outcome, including failures, so the next tap always gets a
                    // fresh key.
                    busy = false
                    idemKey = WalletApi.newIdemKey()
                    onDone(out)
                }
            },
        ) {
            // The spinner replaces the label while a purchase is in flight.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(payLabel)
        }
    }
}

/** Editor for the auto top-up rule, with a summary of the saved rule above it. */
@Composable
private fun RuleEditor(rule: WalletApi.Rule?, onSaved: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val networks = BuyApi.NETWORKS
    // Every editor field is keyed on the rule object, so a new rule from a refresh after saving
    // resets the form to what was saved.
    var enabled by remember(rule) { mutableStateOf(rule?.enabled == true) }
    var netIdx by remember(rule) {
        // An unknown or missing saved network gives -1, which is clamped to the first network.
        mutableStateOf(networks.indexOfFirst { it.first == rule?.network }.coerceAtLeast(0))
    }
    var typeIdx by remember(rule) { mutableStateOf(if (rule?.type == "airtime") 1 else 0) }
    var recipient by remember(rule) {
        mutableStateOf(rule?.recipient ?: BuyApi.selfNumber(ctx) ?: "")
    }
    var amount by remember(rule) { mutableStateOf(rule?.amountNgn?.toString() ?: "") }
    // Defaults are 1024 MB a day and a 1440-minute cooldown, which is 24 hours.
    var threshold by remember(rule) { mutableStateOf((rule?.thresholdMb ?: 1024).toString()) }
    var cooldown by remember(rule) { mutableStateOf((rule?.cooldownMin ?: 1440).toString()) }
    // Not keyed on the rule, so the loaded plan list survives a rule refresh.
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var planMenu by remember { mutableStateOf(false) }
    var selectedPlan by remember(rule) { mutableStateOf<Plan?>(null) }
    var busy by remember { mutableStateOf(false) }
    val network = networks[netIdx].first
    val type = if (typeIdx == 0) "data" else "airtime"
    // Reload plans for the chosen network; keep the current selection if it
    // is still offered, otherwise fall back to the rule's saved package.
    LaunchedEffect(network, typeIdx) {
        // Airtime needs no package list, so nothing is fetched.
        if (type != "data") return@LaunchedEffect
        val list = withContext(Dispatchers.IO) { fetchPlans(ctx, network) }
        plans = list
        // The user's current pick wins if the new list still offers it. Otherwise the saved
        // package is used, and failing that, null, which disables saving.
        selectedPlan = list.find {
            it.packageCode == selectedPlan?.packageCode
        } ?: list.find { it.packageCode == rule?.packageCode }
    }

    Tile {
        // Summary of the saved rule.
        if (rule != null) {
            // Until plans load, or if the saved package is no longer listed, the summary uses
            // generic wording instead of a label and price.
            val plan = if (rule.type == "data") {
                plans.find { it.packageCode == rule.packageCode }
                    ?.let { "${it.label} · ${ngnInt(it.priceNgn)}" }
                    ?: "your saved data plan"
            } else {
                "${ngnInt(rule.amountNgn ?: 0)} airtime"
            }
            // Falls back to the raw network code in upper case when the code is not in NETWORKS.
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
            Text(
                "Buys $plan ($netLabel) to ${rule.recipient.ifBlank { "—" }} " +
                    "when you pass ${"%,d".format(rule.thresholdMb)} MB of " +
                    "mobile data in a day.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Last ran: " + (rule.lastFiredAt?.let {
                    // Rendered relative to now at minute resolution, for example "5 minutes ago".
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
            Switch(checked = enabled, onCheckedChange = { enabled = it })
        }
        SegmentedToggle(networks.map { it.second }, netIdx) { netIdx = it }
        SegmentedToggle(listOf("Data", "Airtime"), typeIdx) { typeIdx = it }
        // Data picks a listed package; only airtime takes a typed amount.
        if (type == "data") {
            Box {
                OutlinedButton(onClick = { planMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    val p = selectedPlan
                    Text(p?.let { "${it.label} · ${ngnInt(it.priceNgn)}" } ?: "Choose a data plan")
                }
                DropdownMenu(expanded = planMenu, onDismissRequest = { planMenu = false }) {
                    plans.forEach { p ->
                        DropdownMenuItem(
                            text = { Text("${p.label} · ${ngnInt(p.priceNgn)}") },
                            onClick = { selectedPlan = p; planMenu = false },
                        )
                    }
                }
            }
        } else {
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text("Airtime amount (₦)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = recipient,
            onValueChange = { recipient = it },
            label = { Text("Recipient number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = threshold,
                onValueChange = { threshold = it },
                label = { Text("MB/day") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = cooldown,
                onValueChange = { cooldown = it },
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
        // Cooldown must be at least 5 minutes and airtime at least ₦50. The threshold is not
        // checked here, and unparsable text is sent as 1024 below.
        val canSave = !busy && recipient.isNotBlank() && (
            if (type == "data") selectedPlan != null else (amount.toIntOrNull() ?: 0) >= 50
            ) && (cooldown.toIntOrNull() ?: 0) >= 5
        Button(
            enabled = canSave,
            onClick = {
                busy = true
                val p = selectedPlan
                val rType = type
                scope.launch {
                    onSaved(withContext(Dispatchers.IO) {
                        val s = WalletApi.client(ctx) ?: return@withContext "Not signed in."
                        when (
                            WalletApi.upsertRule(
                                s.service,
                                WalletApi.RuleParams(
                                    accessToken = s.accessToken,
                                    enabled = enabled,
                                    network = network,
                                    recipient = recipient.trim(),
                                    type = rType,
                                    amountKobo = if (rType == "data") 0L
                                        else (amount.toIntOrNull() ?: 0).toLong() * 100,
                                    thresholdMb = threshold.toIntOrNull() ?: 1024,
                                    cooldownMin = cooldown.toIntOrNull() ?: 1440,
                                    productCode = p?.packageCode,
                                    productPriceKobo = p?.priceNgn?.toLong()?.times(100),
                                    productLabel = p?.label,
                                    productSourceVersion = p?.source?.sourceVersion,
                                    productSourceContractSha256 = p?.source?.sourceContractSha256,
                                    productSourceSellableSha256 = p?.source?.sourceSellableSha256,
                                    productCapturedAt = p?.source?.capturedAt,
                                    productPackageId = p?.source?.packageId,
                                ),
                            )
                        ) {
                            // upsertRule returns null on success and an HTTP-style code otherwise.
                            // A code of 0 is treated the same as 401.
                            null -> if (enabled) "Saved — your daily backup is on."
                                    else "Auto top-up turned off."
                            0 -> "Sign in to use auto top-up."
                            401 -> "Sign in to use auto top-up."
                            403 -> "Ask your family admin to update first, then set " +
                                "this up — everyone needs the app version that " +
                                "moves group money safely."
                            else -> "Couldn't save right now. Try again."
                        }
                    })
                    // Cleared after onSaved, whatever the result, so the button re-enables.
                    busy = false
                }
            },
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Save settings")
        }
    }
}

/** Opens a URL in a Custom Tab, falling back to a plain browser intent. */
private fun openTab(ctx: Context, url: String) {
    // Uri.parse does not validate the URL. A malformed one only shows up as a launch failure
    // below.
    val uri = Uri.parse(url)
    // If the Custom Tab cannot launch, a plain VIEW intent is tried. A failure there is swallowed,
    // so nothing opens and no status is shown.
    runCatching { CustomTabsIntent.Builder().build().launchUrl(ctx, uri) }
        .onFailure { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) } }
}
