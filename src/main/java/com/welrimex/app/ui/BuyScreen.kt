/*
 * Runs the purchase of data plans and airtime as a state machine held in one phase value. The form
 * builds a checkout request and the hosted payment page opens. After the user confirms payment,
 * the order is polled until it ends or the retry limit runs out. A resume reference skips the form
 * and starts polling at once. Plans reload whenever the network changes, a connectivity callback
 * keeps an online flag current, and a history view toggled from the top bar replaces the form.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.CheckoutRequest
import com.welrimex.app.payments.OrderState
import com.welrimex.app.payments.Plan
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Formats whole naira with grouping in the device locale, so 2500 becomes ₦2,500.
 */
internal fun Int.ngnInt(): String = "₦%,d".format(this)

/** Opens the hosted payment page; false when nothing can show it. */
internal fun openPaymentPage(ctx: Context, url: String): Boolean = runCatching {
    // The result is false when startActivity throws, for example when no app can open the URL. The
    // new-task flag allows a non-Activity context.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess

@Composable
internal fun AmountField(value: String, onChange: (String) -> Unit) {
    // The number keyboard is only an input hint and the text can still hold any characters, so
    // callers must parse it.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text("Amount (₦)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Buy a data plan or airtime through the hosted checkout, then follow the order to its end. */
@Composable
internal fun BuyScreen(
    tab: BuyTabArg,
    resumeRef: String?,
    initialNetwork: String?,
    preselectPackage: String?,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var tabIdx by remember { mutableStateOf(tab.ordinal) }
    val selectedPlan = remember { mutableStateOf<Plan?>(null) }
    // indexOfFirst gives -1 when initialNetwork is null or unknown, and coerceAtLeast turns that
    // into the first network.
    val networkIdx = remember { mutableIntStateOf(BuyApi.NETWORKS.indexOfFirst { it.first == initialNetwork }.coerceAtLeast(0)) }
    val plans = remember { mutableStateOf<List<Plan>>(emptyList()) }
    val planMenu = remember { mutableStateOf(false) }
    val airtimeText = remember { mutableStateOf("") }
    // Recipient and e-mail start from saved values, or empty when none are stored.
    var recipient by remember { mutableStateOf(BuyApi.selfNumber(ctx).orEmpty()) }
    var email by remember { mutableStateOf(BuyApi.savedEmail(ctx).orEmpty()) }
    val phase = remember {
        // A resume reference starts directly in Polling with only the ref known. The polling
        // effect below therefore runs on the first composition and the form is not shown while it
        // polls.
        mutableStateOf(resumeRef?.let { PayPhase.Polling(PendingOrder(it, "", "", "", null)) } ?: PayPhase.Idle)
    }
    val showHistory = remember { mutableStateOf(false) }
    val confirmingPaid = remember { mutableStateOf(false) }
    val online = remember { mutableStateOf(BuyApi.isOnline(ctx)) }
    // NETWORKS holds code and name pairs. The code keys the plan fetch and the checkout request,
    // and the name labels the order.
    val (netCode, netName) = BuyApi.NETWORKS[networkIdx.intValue]

    DisposableEffect(Unit) {
        // The service lookup may return null and registration may throw, so both are guarded. The
        // returned object unregisters the callback when the screen leaves composition.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = OnlineNetworkCallback(online, ctx)
        runCatching { cm?.registerDefaultNetworkCallback(cb) }
        UnregisterCallback(this, cm, cb)
    }
    LaunchedEffect(netCode) {
        // Keyed on the network code, so switching networks cancels any fetch in flight and loads
        // that network's plans.
        plans.value = withContext(Dispatchers.IO, PlansFetcher(ctx, netCode))
        // The preselected package is applied only while no plan is chosen, so a reload never
        // replaces a plan already picked.
        if (preselectPackage != null && selectedPlan.value == null) {
            plans.value.firstOrNull { it.packageCode == preselectPackage }?.let(PlanSelectHandler(selectedPlan))
        }
    }
    val p = phase.value
    // Keyed on the phase, so any phase change cancels a running poll loop. The loop only starts
    // for Polling.
    LaunchedEffect(p) {
        if (p !is PayPhase.Polling) return@LaunchedEffect
        // Polls until the order ends, then shows its last state.
        var state = withContext(Dispatchers.IO) { pollOrderState(p) }
        var tries = 0
        // The tries check runs last, only while the order is reachable and still open. It passes
        // for 0 through 19, which allows at most 20 more polls after the first, about a minute of
        // 3 s waits.
        while (state.reachable && !state.isTerminal && tries++ < 20) {
            delay(3000)
            state = withContext(Dispatchers.IO) { pollOrderState(p) }
        }
        // This is reached whether the order ended, the server became unreachable or the tries ran
        // out, and orderHeadline tells these cases apart.
        phase.value = PayPhase.Done(p.order, state)
    }
    // System back and the top bar arrow share this one action, so both behave the same.
    val back = remember { BuyScreenBackAction(onBack, showHistory, phase) }
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            HushTopBar(if (showHistory.value) "Purchase history" else "Buy", onBack = back,
                actions = { with(BuyScreenTopBarContent(phase, showHistory)) { Content() } })
        },
    ) { pad ->
        val body = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)
        // History replaces the whole body while it is shown.
        if (showHistory.value) return@Scaffold PurchaseHistory(body)
        LazyColumn(body, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Awaiting, Polling and Done each show a single tile, and every other phase shows the
            // form.
            when (p) {
                is PayPhase.Awaiting -> item {
                    Tile {
                        Text("Complete your payment", style = MaterialTheme.typography.titleMedium)
                        Text("${p.order.networkLabel} ${p.order.productLabel} for ${p.order.recipient}. Come back here when you've paid.")
                        Button(onClick = { confirmingPaid.value = true }) { Text("I've paid") }
                        TextButton(onClick = DismissPhaseAction(phase)) { Text("Cancel") }
                    }
                }
                is PayPhase.Polling -> item {
                    Tile {
                        Text("Checking your order…", style = MaterialTheme.typography.titleMedium)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                is PayPhase.Done -> item {
                    Tile {
                        Text(orderHeadline(p.state), style = MaterialTheme.typography.titleMedium)
                        Text("Ref ${p.order.ref}", style = MaterialTheme.typography.bodySmall)
                        Button(onClick = ResetPhaseAction(phase)) { Text("Done") }
                    }
                }
                else -> {
                    item { SegmentedTabItem(tabIdx, { tabIdx = it }, selectedPlan)(this) }
                    item { NetworkChips(networkIdx, selectedPlan)(this) }
                    // Tab 0 is data with a plan menu, and any other tab asks for an airtime
                    // amount.
                    if (tabIdx == 0) item {
                        Box {
                            OutlinedButton(onClick = OpenPlanMenu(planMenu), Modifier.fillMaxWidth()) {
                                with(SelectedPlanLabel(selectedPlan)) { invoke() }
                            }
                            DropdownMenu(planMenu.value, ClosePlanMenu(planMenu), content = planDropdownContent(plans, planMenu, selectedPlan))
                        }
                    } else item { with(BuyFormAirtimeItem(airtimeText)) { Content() } }
                    item {
                        OutlinedTextField(recipient, { recipient = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                    }
                    item {
                        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail for the receipt") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                    }
                    // A failed checkout keeps the form filled and shows its message above Pay.
                    if (p is PayPhase.Failed) item {
                        Text(p.message, color = MaterialTheme.colorScheme.error)
                    }
                    // Being offline only adds this warning. Pay stays enabled unless a checkout is
                    // starting.
                    if (!online.value) item { Text("You're offline — connect to pay.", color = MaterialTheme.colorScheme.error) }
                    item {
                        val plan = selectedPlan.value
                        // This is null for empty, non-numeric or too-large text, so 1,000 typed
                        // with a comma gives null.
                        val amount = airtimeText.value.toIntOrNull()
                        // Data requests carry the chosen plan's package code and price, and
                        // airtime requests carry the typed amount. Either may be null and is
                        // passed on as is. The button is disabled while Starting, so a second tap
                        // cannot begin another checkout.
                        Button(
                            onClick = {
                                val req = if (tabIdx == 0) CheckoutRequest(netCode, "data", recipient, packageCode = plan?.packageCode, email = email)
                                else CheckoutRequest(netCode, "airtime", recipient, amount = amount, email = email)
                                CheckoutStarter(scope, phase, ctx)(req, netName, if (tabIdx == 0) plan?.label.orEmpty() else "airtime", if (tabIdx == 0) plan?.priceNgn else amount)
                            },
                            enabled = p !is PayPhase.Starting,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(if (p is PayPhase.Starting) "Starting…" else "Pay")
                        }
                    }
                }
            }
        }
    }

    // Shown only while the phase is Awaiting. If the phase moves on, the dialog disappears even
    // though the flag may still be set.
    if (confirmingPaid.value && p is PayPhase.Awaiting) {
        AlertDialog(
            onDismissRequest = { confirmingPaid.value = false },
            title = { Text("Finished paying?") },
            text = { Text("We'll check your order with the payment provider.") },
            confirmButton = { TextButton(onClick = ConfirmPaidAction(p, confirmingPaid, phase)) { Text("Yes, check") } },
            dismissButton = { TextButton(onClick = { confirmingPaid.value = false }) { Text("Not yet") } },
        )
    }
}

/**
 * Checks run top to bottom, so an unreachable server wins over any status, and the paid flag only
 * matters for statuses not listed. For example, a reachable order with an unlisted status and
 * isPaid true reads as delivery in progress.
 */
private fun orderHeadline(s: OrderState): String = when {
    !s.reachable -> "Couldn't reach the server — check again later."
    s.status == "completed" -> "Delivered ✓"
    s.status == "failed" || s.status == "cancelled" -> "The order failed."
    s.status == "refund" -> "Refunded."
    !s.isPaid -> "Payment not received yet."
    else -> "Paid — delivery in progress."
}

@Composable
private fun PurchaseHistory(modifier: Modifier) {
    val ctx = LocalContext.current
    // Null means still loading and shows a progress bar, and an empty list shows the empty
    // message. Rows are keyed by orderRef, which must be unique across the list.
    val orders by produceState<List<OrderState>?>(null) { value = withContext(Dispatchers.IO) { fetchPurchaseHistory(ctx) } }
    // Remembered so the formatter is built once. It prints day, abbreviated month, year and
    // 24-hour time in the device locale.
    val fmt = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()) }
    val list = orders
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            list == null -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            list.isEmpty() -> item { Text("No purchases yet.") }
            else -> items(list.size, key = { orderRef(list[it]) }) { i -> HistoryItemContent(this, i, list, fmt) }
        }
    }
}

@Composable
internal fun HistoryRow(state: OrderState, fmt: SimpleDateFormat) {
    Tile(padding = 12.dp, spacing = 2.dp) {
        // listOfNotNull drops missing parts so no stray separators appear. For example, network
        // mtn, type data and no price give MTN · data.
        Text(
            listOfNotNull(state.network?.uppercase(), state.type, state.retailNgn?.ngnInt()).joinToString(" · "),
            style = MaterialTheme.typography.titleSmall,
        )
        // createdAt is read as epoch milliseconds through Date(Long).
        Text(
            listOfNotNull(state.recipient, state.createdAt?.let { fmt.format(Date(it)) }, state.status).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
