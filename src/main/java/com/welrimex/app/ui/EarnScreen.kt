/*
 * Shows the Earn screen: on first composition it fetches a summary through EarnApi on
 * Dispatchers.IO, then shows a loading box, an error box with Retry, or a lazy list whose content
 * comes from EarnScreenLazyContent. EarnScreen creates four remembered state holders and passes
 * them down, and the row helpers change them directly. Claiming and redeeming share one busy flag.
 * Each sets it, runs its request on IO, runs a refresh step, shows a toast, reloads the summary
 * through load and only then clears it. load clears loading only after the new summary is in
 * place, so callers set loading to true first when they want the loading box.
 */
package com.welrimex.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.earn.EarnApi
import com.welrimex.app.ui.components.HushTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val OK_GREEN = Color(0xFF4CAF50)

@Composable
fun EarnScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // The default Summary is never shown, because loading starts true and the first load replaces
    // it before the list can appear.
    val summary = remember { mutableStateOf(EarnApi.Summary()) }
    val loading = remember { mutableStateOf(true) }
    // One flag for every claim and redeem control, so only one of those requests runs at a time
    // across the whole screen.
    val busy = remember { mutableStateOf(false) }
    val claimInput = remember { mutableStateOf("") }

    // The Unit key makes this run once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { load(ctx, summary, loading) }

    Scaffold(topBar = { HushTopBar(title = "Earn", onBack = onBack) }) { pad ->
        val s = summary.value
        // The loading box wins even over a stale failed summary, which is why Retry only has to
        // flip loading to show progress.
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("Loading your earnings…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (!s.ok) {
            Box(Modifier.fillMaxSize().padding(pad).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Couldn't load Earn", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The server's error when it gave one; the generic text otherwise.
                    Text(s.error ?: "Check your connection and try again.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // Setting loading first swaps in the loading box, which also removes this
                    // button, so it can't be tapped twice during one retry.
                    TextButton(onClick = { scope.launch { loading.value = true; load(ctx, summary, loading) } }) { Text("Retry") }
                }
            }
        } else {
            // All state holders go into the content builder so rows can start requests and trigger
            // reloads themselves.
            LazyColumn(
                Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = EarnScreenLazyContent(s, clipboard, ctx, busy, scope, summary, loading, claimInput),
            )
        }
    }
}

/**
 * The whole Summary is replaced rather than merged, so every field the list shows comes from the
 * same fetch.
 */
private suspend fun load(ctx: Context, summary: MutableState<EarnApi.Summary>, loading: MutableState<Boolean>) {
    summary.value = withContext(Dispatchers.IO) { EarnApi.summary(ctx) }
    loading.value = false
}

/**
 * Null or blank messages are dropped, so a failed call with no error text fails silently.
 */
private fun toast(ctx: Context, m: String?) { if (!m.isNullOrBlank()) Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show() }

internal fun onCodeSubmit(
    scope: CoroutineScope, codeInput: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
    summary: MutableState<EarnApi.Summary>, loading: MutableState<Boolean>,
) {
    // Trimmed before use, so "  AB12 " is sent as "AB12", and input that is only spaces counts as
    // blank.
    val code = codeInput.value.trim()
    // Blank input or a request already in flight makes the tap do nothing.
    if (code.isBlank() || busy.value) return
    busy.value = true
    scope.launch {
        val res = withContext(Dispatchers.IO) { ctx.doClaim(code) }
        // On failure the typed code is kept so it can be corrected, and busy is cleared right away
        // since no reload follows.
        if (!res.ok) { toast(ctx, res.error); busy.value = false; return@launch }
        // The field is cleared only after a successful claim.
        codeInput.value = ""
        // A claim can start a trial, so the entitlement is re-read before the reload.
        withContext(Dispatchers.IO) { ctx.doClaimRefresh() }
        // Reloading pulls the new balance. Busy stays true until that finishes, so
        // the redeem buttons can't act on the old balance.
        toast(ctx, res.message); load(ctx, summary, loading); busy.value = false
    }
}

@Composable
internal fun redeemRowContent(
    unlocked: Boolean, affordable: Boolean, busy: MutableState<Boolean>, item: EarnApi.RedeemSku,
    scope: CoroutineScope, ctx: Context, summary: MutableState<EarnApi.Summary>, loading: MutableState<Boolean>,
) {
    // onClick checks busy again because enabled reflects the last composition, and a second tap
    // can land before the disabled state is drawn.
    Button(
        onClick = {
            if (busy.value) return@Button
            busy.value = true
            scope.launch {
                // The request is keyed by the sku id alone, and the price and unlock checks behind
                // enabled are not repeated here.
                val res = withContext(Dispatchers.IO) { EarnApi.redeem(ctx, item.id) }
                if (!res.ok) { toast(ctx, res.error); busy.value = false; return@launch }
                // This step runs before the reload, and busy stays set through both, so no other
                // redeem can start against the old balance.
                withContext(Dispatchers.IO) { ctx.doRedeemRefresh() }
                toast(ctx, res.message); load(ctx, summary, loading); busy.value = false
            }
        },
        enabled = !unlocked && affordable && !busy.value,
    ) { Text(if (unlocked) "Unlocked" else "Redeem") }
}

/**
 * Used as the lazy list item key. LazyColumn rejects duplicate keys, so sku ids must be unique
 * within the list.
 */
internal fun skuKey(item: EarnApi.RedeemSku): Any = item.id

// Balance hero
@Composable
internal fun summaryItem(s: EarnApi.Summary) {
    Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(2.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("WELRIMEX EARN", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Text("You have", style = MaterialTheme.typography.bodyMedium)
            // Only the available amount is the large figure, and held money appears in the smaller
            // line below.
            Text(naira(s.availableNgn), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("${naira(s.heldNgn)} held · ${s.qualifiedCount} qualified · ${s.pendingCount} pending",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Invite a friend: the code, the invite and a copy of the link.
@Composable
internal fun inviteFriendItem(s: EarnApi.Summary, clipboard: ClipboardManager, ctx: Context) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Invite a friend", fontWeight = FontWeight.Bold)
            Text("Your code", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(s.code, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { shareReferral(ctx, s.link, s.code) }) { Text("Invite a friend") }
                // Only the link is copied, not the share message, and the toast confirms it.
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(s.link)); toast(ctx, "Link copied") }) { Text("Copy link") }
            }
        }
    }
}

/** The Earn list's fixed rows. */
internal object ComposableSingletonsEarnScreenKt {
    /**
     * Keeping these fixed rows as values lets every composition reuse the same lambda instances
     * instead of building new ones.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val waysToEarnHeader: @Composable LazyItemScope.() -> Unit = {
        Text("WAYS TO EARN", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
    val earnRulesNote: @Composable LazyItemScope.() -> Unit = {
        Text("Earn for protecting your daily spend and for friends who join with your code. Redeem for premium. No cash-out, ever.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    val redeemHeader: @Composable LazyItemScope.() -> Unit = {
        Text("REDEEM FOR PREMIUM", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
    val claimCodeHeader: @Composable LazyItemScope.() -> Unit = {
        Text("CLAIM A CODE", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
    /**
     * It has no receiver, unlike the list rows, so it fits a plain composable slot such as a text
     * field label.
     */
    val claimCodeLabel: @Composable () -> Unit = { Text("A code you were given") }
    /**
     * RowScope receiver matches a Button content slot.
     */
    val claimButtonLabel: @Composable RowScope.() -> Unit = { Text("Claim code") }
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}

/**
 * Groups thousands with the default locale's separator, for example 1234567 becomes "₦1,234,567"
 * in an English locale, and -500 becomes "₦-500".
 */
internal fun naira(n: Int) = "₦" + "%,d".format(n)

private fun shareReferral(ctx: Context, link: String, code: String) {
    // The code and the link both go into the text, so a friend can join either way.
    val msg = "I'm using Welrimex to control my data + airtime spend and block trackers — it's free. " +
            "Join with my code $code (or this link) and we both earn toward premium unlocks: $link"
    // Plain text with EXTRA_TEXT is the form that messaging apps and the system chooser accept for
    // sharing.
    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) }
    // Prefer WhatsApp; fall back to the system chooser when it isn't installed
    try {
        // Intent(send) makes a copy, so the package is set only on the copy and send stays free to
        // go to any app in the fallback.
        ctx.startActivity(Intent(send).setPackage("com.whatsapp"))
    } catch (e: ActivityNotFoundException) {
        // The chooser wraps the original intent, which has no package set, so every app that takes
        // text/plain is offered.
        ctx.startActivity(Intent.createChooser(send, "Invite a friend"))
    }
}
