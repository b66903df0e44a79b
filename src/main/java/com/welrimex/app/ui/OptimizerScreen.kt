package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.data.PlanType
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.optimizer.Optimizer
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ₦/GB bundle optimizer. Combines the user's mobile data usage with their carrier (MTN/Airtel/Glo/9mobile)
// and ranks the available data bundles by price per GB, so they can buy the cheapest bundle that covers their usage.
@Composable
fun OptimizerScreen(onBack: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // The optimizer is gated by an entitlement; keep it as state and refresh it on screen entry.
    val unlockedState = remember { mutableStateOf(Entitlement.isUnlocked(ctx, "optimizer")) }
    var unlocked by unlockedState
    // Read once when first composed. Access granted while the screen is open is only seen on a
    // later entry.
    val hasAccess = remember { DataUsage.hasUsageAccess(ctx) }
    val networkState = remember { mutableStateOf(detectNetwork(ctx)) }
    val network by networkState
    // Usage (GB) and the predicted monthly demand.
    val usageGbState = remember { mutableStateOf(0.0) }
    var usageGb by usageGbState
    val demandGbState = remember { mutableStateOf(0.0) }
    var demandGb by demandGbState
    // The user's current monthly mobile-data spend (naira) with their existing plan. Null for unmetered plans or when no price is set.
    val currentMonthlyState = remember { mutableStateOf<Int?>(null) }
    var currentMonthly by currentMonthlyState
    // Plan list + fetch state.
    val plansState = remember { mutableStateOf<List<Plan>?>(null) }
    var plans by plansState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val staleState = remember { mutableStateOf(false) }
    var stale by staleState

    // Load: refresh the entitlement, then load usage for the predicted demand and the current-spend anchor (needs Usage Access).
    LaunchedEffect(Unit) {
        // Refresh runs on IO, then the flag is re-read. A change to unlocked restarts the
        // plan-fetch effect below.
        withContext(Dispatchers.IO) { Entitlement.refresh(ctx) }
        unlocked = Entitlement.isUnlocked(ctx, "optimizer")
        // Without Usage Access, usageGb and demandGb stay 0.0 and currentMonthly stays null. The
        // cards then omit the per-month text.
        if (!hasAccess) return@LaunchedEffect
        val report = withContext(Dispatchers.IO, MobileUsageReport(ctx))
        // Decimal gigabytes: 2,500,000,000 bytes gives 2.5 GB.
        usageGb = report.totalBytes / 1_000_000_000.0
        val daily = withContext(Dispatchers.IO, DailyUsageSeries(ctx))
        demandGb = Optimizer.monthlyDemandGb(usageGb, daily)
        currentMonthly = currentMonthlyCost(ctx, report.totalBytes)
    }

    // Re-fetch the plan list whenever the network or unlocked state changes.
    LaunchedEffect(unlocked, network) {
        if (!unlocked) return@LaunchedEffect
        loading = true
        // Clearing to null keeps ranked null and noBundles false until this fetch finishes, so
        // results from the previous network never show under the new one.
        plans = null
        val res = withContext(Dispatchers.IO, FetchPlansAction(ctx, networkState))
        stale = res.stale
        plans = res.plans
        loading = false
    }

    // A null list and an empty list both give null. Ranking reruns when the plans, the demand or
    // the current spend change.
    val ranked = remember(plans, demandGb, currentMonthly) {
        val list = plans
        if (list.isNullOrEmpty()) null else Optimizer.rank(demandGb, currentMonthly, list)
    }
    // Only say "no bundles" once we've actually finished fetch with an empty result — not
    // while the list is still null (first load / still loading).
    val noBundles = !loading && plans != null && plans!!.isEmpty()

    Scaffold(
        topBar = { HushTopBar("Bundle optimizer", onBack = onBack) },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OptimizerListContent(hasAccess, noBundles, ranked, unlockedState, usageGbState, currentMonthlyState, demandGbState, networkState, loadingState, plansState, staleState)(this)

        }
    }
}

@Composable
internal fun RecommendationCard(r: Optimizer.Recommendation, best: Boolean, usageKnown: Boolean, network: String) {
    Tile(highlight = best, spacing = 6.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                r.plan.label,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (best) FontWeight.Bold else FontWeight.Normal,
            )
            Text(
                naira(r.plan.priceNgn),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (best) {
            Text(
                "✅ Best for you",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // "%,d" groups thousands using the default locale: 1500 gives "₦1,500/GB".
        val perGb = "₦${"%,d".format(r.pricePerGbNgn)}/GB"
        // The coverage and monthly text depends on known usage. Without it only the per-GB price
        // shows.
        val use = if (usageKnown) {
            if (r.coversInOne) " · covers your month in one buy"
            else " · ≈ ${r.buysPerMonth}× / month = ${naira(r.monthlyCostNgn)}/mo"
        } else ""
        Text(perGb + use, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        OutlinedButton(onClick = SelectPlanAction(network, r)) {
            OptimizerButtonLabel()
        }
    }
}
private fun detectNetwork(ctx: Context): String {
    // With no saved carrier name, or one that matches no branch, the network falls back to "mtn".
    val carrier = PlanPrefs.carrierName(ctx)?.lowercase() ?: return "mtn"
    return when {
        carrier.contains("mtn") -> "mtn"
        carrier.contains("airtel") -> "airtel"
        carrier.contains("glo") -> "glo"
        // "etisalat" is treated as the same network as "9mobile".
        carrier.contains("9mobile") || carrier.contains("etisalat") -> "9mobile"
        else -> "mtn"
    }
}

// The user's current monthly mobile-data spend (naira) under their saved mobile plan: tracked bytes × the per-GB price,
// or the flat monthly price. Null for unmetered plans or when no price is set.
private fun currentMonthlyCost(ctx: Context, totalBytes: Long): Int? {
    val plan = PlanPrefs.plan(ctx, "mobile")
    return when (plan.type) {
        // Bytes are converted to decimal GB, and toInt truncates: 3,000,000,000 bytes at 300 per
        // GB gives 900. A price of zero or less gives null.
        PlanType.PER_GB -> if (plan.pricePerGb > 0) (totalBytes / 1_000_000_000.0 * plan.pricePerGb).toInt() else null
        PlanType.FLAT_MONTHLY -> if (plan.monthlyPrice > 0) plan.monthlyPrice.toInt() else null
        PlanType.UNMETERED -> null
    }
}

internal fun gbStr(gb: Double) = "%.2f GB".format(gb)

@Composable
internal fun OptimizerButtonLabel() = Text("Buy this plan")

@Composable
internal fun mutedTextColor() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
internal fun footnoteColor() = MaterialTheme.colorScheme.outline

@Composable
internal fun ErrorText(text: String) = Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

@Composable
internal fun NetworkPicker(network: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BuyApi.NETWORKS.forEach { (code, name) ->
            FilterChip(network.value == code, SelectNetworkAction(code, network), label = { Text(name) })
        }
    }
}

@Composable
internal fun UsageChart(usageGb: MutableState<Double>) {
    // One bar: this month's use against a 10 GB scale, growing with heavier use.
    LinearProgressIndicator(
        progress = { (usageGb.value / maxOf(10.0, usageGb.value)).toFloat() },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun SavingsBanner(savings: Int, demandGb: MutableState<Double>) {
    Tile(highlight = true) {
        Text("Save ≈ ${naira(savings)}/month", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("with the best plan for your ~${gbStr(demandGb.value)}/month", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun NoRecommendations(network: MutableState<String>) =
    Text("No bundles to compare for ${network.value.uppercase()} right now.", style = MaterialTheme.typography.bodySmall)
