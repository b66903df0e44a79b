/*
 * Renders a purchase control for one sku and drives the unlock paths through suspend helpers
 * launched in one coroutine scope: checkout, promo redemption and spending earned credit. UI state
 * lives in remembered MutableState holders, and several holders are handed to the helpers
 * themselves, so the helpers and the UI read and write the same busy, pending and status values. A
 * keyed effect loads the price and earn info off the main thread. A lifecycle observer, rebuilt
 * whenever the pending value changes, launches a poll on each resume. openPaymentTab opens a URL
 * in a Custom Tab and falls back to a plain ACTION_VIEW intent.
 */
package com.welrimex.app.entitlement

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welrimex.app.earn.EarnApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared "Unlock Pro" control: shows the live NGN price and runs the
 * connect → hosted-checkout flow, re-checking the pending payment whenever the
 * host resumes. Also offers inline promo-code entry and, once loaded, the
 * earn-it-free alternative.
 */
@Composable
fun UnlockProButton(
    sku: String,
    label: String,
    onUnlocked: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder and the delegated var point at the same state: the var is for local reads and
    // writes, and the holder is what helpers such as checkoutAndRedirect receive so they can
    // change it from their coroutine.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val statusState = remember { mutableStateOf<String?>(null) }; var status by statusState
    val pendingState = remember { mutableStateOf<String?>(null) }; var pending by pendingState
    // Stays null until loaded, and the button then shows the bare label; once set, 12500 renders
    // as "Pro · ₦12,500" with a label of "Pro" in an English locale.
    var price by remember { mutableStateOf<Int?>(null) }
    // The earn-it-free alternative: earned credit vs the earn price (null
    // until loaded — the row only renders once it has loaded).
    var earn by remember { mutableStateOf<EarnApi.RedeemInfo?>(null) }
    val redeemingState = remember { mutableStateOf(false) }; var redeeming by redeemingState
    // Promo code entry, opened inline below the button.
    var showPromo by remember { mutableStateOf(false) }
    val promoState = remember { mutableStateOf("") }; var promo by promoState
    val applyingPromoState = remember { mutableStateOf(false) }; var applyingPromo by applyingPromoState
    val promoMsgState = remember { mutableStateOf<String?>(null) }; var promoMsg by promoMsgState

    // Load the price + earn status whenever the sku changes.
    LaunchedEffect(sku) {
        // Both loads run one after the other, so earn info appears only after the price call
        // returns; a new sku cancels and restarts the pair.
        price = withContext(Dispatchers.IO) { unlockPrice(context, sku) }
        earn = withContext(Dispatchers.IO) { redeemInfo(context, sku) }
    }
    // If the context is not a LifecycleOwner, lifecycle is null, no observer is added and nothing
    // re-checks on resume.
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    // Keying on pending disposes the old observer and registers a new one each time pending
    // changes, so the observer always holds the latest value.
    DisposableEffect(lifecycle, pending) {
        // Snapshot taken when the effect runs; the observer lambda uses this copy rather than
        // reading state later.
        val p = pending
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && p != null) {
                // Runs in the composition's scope, so the poll is cancelled if the button leaves
                // composition.
                scope.launch { pollUnlock(context, sku, onUnlocked, p, pendingState, statusState) }
            }
        }
        lifecycle?.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        status?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Setting busy before the launch disables the button on the very next frame; the helper
        // then gets the promo text holder along with the busy, pending and status holders.
        OutlinedButton(
            onClick = {
                busy = true; status = null
                scope.launch { checkoutAndRedirect(context, sku, promoState, busyState, pendingState, statusState) }
            },
            enabled = !busy,
        ) { Text(if (busy) "Starting…" else price?.let { "$label · ₦${"%,d".format(it)}" } ?: label) }

        // Once opened, the promo row stays open; nothing in this code sets showPromo back to
        // false.
        if (!showPromo) {
            TextButton(onClick = { showPromo = true }, enabled = !busy) {
                PromoButtonText()
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each keystroke is uppercased and clears any earlier promo message, so a stale
                // result never sits under new input.
                OutlinedTextField(
                    value = promo,
                    onValueChange = { promo = it.uppercase(); promoMsg = null },
                    modifier = Modifier.weight(1f),
                    label = { PromoFieldLabel() },
                    placeholder = { PromoFieldPlaceholder() },
                    singleLine = true,
                )
                // Enabled only when no checkout is running, no promo request is in flight and the
                // code is not blank.
                Button(
                    onClick = {
                        applyingPromo = true; status = null; promoMsg = null
                        scope.launch {
                            redeemPromo(context, sku, onUnlocked, label, promoState, applyingPromoState, pendingState, statusState, promoMsgState)
                        }
                    },
                    enabled = !busy && !applyingPromo && promo.isNotBlank(),
                ) { Text(if (applyingPromo) "…" else "Apply") }
            }
            // The promo result text shows only while the promo row is open.
            promoMsg?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Earn-it-free alternative: once enough credit is earned, spend it
        // instead of paying. Until then a progress hint that opens Earn shows.
        earn?.let { e ->
            Text(
                "or",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // For example, 1,200 available against a price of 1,000 shows the redeem button, while
            // 999 shows the progress button.
            if (e.availableNgn >= e.earnPriceNgn) {
                OutlinedButton(
                    onClick = {
                        redeeming = true; status = null
                        scope.launch { unlockWithEarnings(context, sku, onUnlocked, redeemingState, pendingState, statusState) }
                    },
                    enabled = !busy && !redeeming,
                ) { Text(if (redeeming) "Unlocking…" else "Unlock with earnings · ₦${"%,d".format(e.earnPriceNgn)}") }
            } else {
                // Progress, for example "₦300 of ₦1,000"; the click opens Earn.
                OutlinedButton(onClick = OpenEarnRequest, enabled = !busy) {
                    Text("Earn it free · ₦${"%,d".format(e.availableNgn)} of ₦${"%,d".format(e.earnPriceNgn)}")
                }
            }
        }
    }
}

// Opens the payment page in a Custom Tab, falling back to the default
// browser if that fails.
internal fun openPaymentTab(context: Context, url: String) {
    val uri = Uri.parse(url)
    // Any exception from launching the Custom Tab counts as failure and triggers the fallback.
    val opened = runCatching { CustomTabsIntent.Builder().build().launchUrl(context, uri) }.isSuccess
    if (!opened) {
        // A failure here is swallowed too, so nothing opens and no error reaches the user.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
            )
        }
    }
}

/**
 * These fixed strings for the promo button, field label and placeholder are used by
 * UnlockProButton.
 */
@Composable
internal fun PromoButtonText() = Text("Have a promo code?")

@Composable
internal fun PromoFieldLabel() = Text("Promo code")

@Composable
internal fun PromoFieldPlaceholder() = Text("CODE")
