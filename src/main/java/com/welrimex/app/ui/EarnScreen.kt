package com.welrimex.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.earn.EarnApi
import com.welrimex.app.ui.components.HushTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val OK_GREEN = Color(0xFF4CAF50)

@Composable
fun EarnScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    var summary by remember { mutableStateOf<EarnApi.Summary?>(null) }
    // Starts true so the first frame shows the loading text instead of the error card.
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var claimInput by remember { mutableStateOf("") }

    // A null summary is allowed here; the error branch below treats it like a summary that isn't
    // ok.
    suspend fun load() {
        summary = withContext(Dispatchers.IO) { EarnApi.summary(ctx) }
        loading = false
    }

    // Null or blank messages are skipped, so a result without text shows no toast.
    fun toast(m: String?) { if (!m.isNullOrBlank()) Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show() }

    // Trimming first means a code pasted with surrounding spaces is sent clean, and a
    // whitespace-only entry never reaches the API. The busy check also drops a second tap before
    // the first request finishes.
    fun doClaim() {
        val code = claimInput.trim()
        if (code.isBlank() || busy) return
        // Set before launching, so a tap arriving before the coroutine starts still sees busy and
        // returns early.
        busy = true
        scope.launch {
            val res = withContext(Dispatchers.IO) { EarnApi.claim(ctx, code) }
            // A failed claim keeps the typed code in the field so it can be corrected and retried,
            // and it frees busy so the buttons come back.
            if (!res.ok) { toast(res.error); busy = false; return@launch }
            claimInput = ""
            // Runs only after a successful claim and before the reload.
            withContext(Dispatchers.IO) { Platform(ctx).store.recordGoalCompletion() }
            // Reloading pulls the new balance and ledger. Busy stays true until that finishes, so
            // the redeem buttons can't act on the old balance.
            toast(res.message); load(); busy = false
        }
    }

    // Redeems share the same busy flag as claims, so only one earn request runs at a time from
    // this screen.
    fun doRedeem(sku: String) {
        if (busy) return
        busy = true
        scope.launch {
            val res = withContext(Dispatchers.IO) { EarnApi.redeem(ctx, sku) }
            if (!res.ok) { toast(res.error); busy = false; return@launch }
            withContext(Dispatchers.IO) { Platform(ctx).store.recordGoalCompletion() }
            toast(res.message); load(); busy = false
        }
    }

    // Keyed on Unit, so the first fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { HushTopBar(title = "Earn", onBack = onBack) }) { pad ->
        val s = summary
        if (loading) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("Loading your earnings…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (s == null || !s.ok) {
            Box(Modifier.fillMaxSize().padding(pad).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Couldn't load Earn", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // Prefers the server's error when a summary came back not ok; the generic text
                    // covers a null summary.
                    Text(s?.error ?: "Check your connection and try again.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // Setting loading first swaps the error card for the loading text while the
                    // refetch runs.
                    TextButton(onClick = { scope.launch { loading = true; load(); loading = false } }) { Text("Retry") }
                }
            }
        } else {
            // Non-null local captured by the item lambdas below.
            val summary1 = s
            LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Balance hero
                item {
                    Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(2.dp)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("WELRIMEX EARN", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                            Text("You have", style = MaterialTheme.typography.bodyMedium)
                            // Only 1 is singular, so 0 reads "0 premium months" and 2 reads "2
                            // premium months".
                            Text("${summary1.balanceMonths} premium month${if (summary1.balanceMonths == 1) "" else "s"}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                            Text("Earn for protecting your daily spend, redeem for premium month-for-month. No cash-out, ever.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // Ways to earn
                item { Text("WAYS TO EARN", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }
                items(summary1.ways) { w ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(w.title, fontWeight = FontWeight.SemiBold)
                                Text(w.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            Text(naira(w.points), color = OK_GREEN, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // Click-to-earn
                if (summary1.clickWaysEnabled) {
                    item {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Watch ads / do tasks — coming soon", fontWeight = FontWeight.Bold)
                                // Shows the detail of the first click way, or nothing when that
                                // list is empty.
                                Text(summary1.clickWays.firstOrNull()?.detail ?: "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                // Disabled with no-op handlers, so these buttons never do
                                // anything.
                                OutlinedButton(enabled = false, onClick = { }) { Text("Watch ads — soon") }
                                OutlinedButton(enabled = false, onClick = { }) { Text("Surveys — soon") }
                            }
                        }
                    }
                }

                // Redeem for cash
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Redeem for cash", fontWeight = FontWeight.Bold)
                            Text("Minimum ${naira(summary1.cashMinNaira)} · paid to your connected bank into your savings vault.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            Button(onClick = { }, enabled = false, modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB8860B))) {
                                Text("Redeem to bank — coming soon")
                            }
                            Text("Connect your bank so we can pay you (cash redemption is rolling out).",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // Redeem for premium
                item { Text("REDEEM FOR PREMIUM", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }
                items(summary1.spendRewards) { r ->
                    val afford = summary1.balanceMonths >= r.cost
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(r.title, fontWeight = FontWeight.SemiBold)
                                Text(r.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(6.dp))
                                Button(
                                    onClick = { doRedeem(r.sku) },
                                    enabled = afford && !busy,
                                ) { Text(if (afford) "Redeem (${r.cost} month${if (r.cost == 1) "" else "s"})" else "Need ${r.cost - summary1.balanceMonths} more") }
                            }
                        }
                        Text(r.blurb, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp))
                    }
                }

                // Invite a friend
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Invite a friend", fontWeight = FontWeight.Bold)
                            Text("Your code", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(summary1.referralCode, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                            Text(summary1.inviteExplainer, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            Text("Terms: ${summary1.referralTerms}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Button(onClick = { shareReferral(ctx, summary1.referralLink, summary1.referralCode) }) { Text("Invite a friend") }
                            OutlinedTextField(
                                value = claimInput, onValueChange = { claimInput = it },
                                label = { Text("A code you were given") }, singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Button(
                                enabled = claimInput.isNotBlank() && !busy,
                                onClick = { doClaim() },
                            ) { Text("Claim code") }
                        }
                    }
                }

                // What you already earned
                item { Text("YOUR EARNINGS", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }
                if (summary1.ledger.isEmpty()) {
                    item {
                        Text("Nothing yet — protect today, or invite a friend to get your first premium month.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                } else {
                    items(summary1.ledger) { e ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Underscores become spaces for display, so "a_b" shows as "a b".
                                Text(e.why.replace('_', ' '), fontWeight = FontWeight.SemiBold)
                                // Keeps the first ten characters, which is the YYYY-MM-DD part
                                // when at starts with an ISO-8601 date.
                                Text(e.at.take(10), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            // Negative numbers already carry their own minus sign. Zero and
                            // positive amounts get "+", so zero shows "+0 mo" in green.
                            Text("${if (e.months < 0) "" else "+"}${e.months} mo",
                                color = if (e.months < 0) MaterialTheme.colorScheme.error else OK_GREEN, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Uses the default locale's grouping, so 5000 shows as "₦5,000" under an English locale.
 */
private fun naira(n: Int) = "₦" + "%,d".format(n)

private fun shareReferral(ctx: Context, link: String, code: String) {
    val msg = "I'm using Welrimex to control my data + airtime spend and block trackers — it's free. " +
            "Join with my code $code (or this link) and we both earn toward premium unlocks: $link"
    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) }
    // Prefer WhatsApp; fall back to the system chooser when it isn't installed
    try {
        // This sets the package on a copy, so the restriction never reaches the intent given to
        // the chooser below. Without WhatsApp installed, this call throws
        // ActivityNotFoundException.
        ctx.startActivity(Intent(send).setPackage("com.whatsapp"))
    } catch (e: ActivityNotFoundException) {
        // Only the WhatsApp attempt is caught; a failure here propagates.
        ctx.startActivity(Intent.createChooser(send, "Invite a friend"))
    }
}
