/*
 * Builds a Compose screen that turns mobile and Wi-Fi usage into estimated Naira spend, a split
 * bar and savings suggestions. AdvisorScreen checks usage access once, then loads both usage
 * reports and their daily series off the main thread through produceState, starting from empty
 * values so the list renders straight away. The saved mobile and Wi-Fi plans go through planCost,
 * whose nullable result decides whether each tile shows money via naira or bytes via gb. The same
 * reports and costs feed MobileWifiBar, BiggestSpender and CheapestBundle, and a fixed TipsCard
 * ends the list.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.welrimex.app.bundles.BundleCatalog
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.data.PlanType
import com.welrimex.app.data.UsageReport
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SectionHeader
import com.welrimex.app.ui.components.StatTile
import com.welrimex.app.ui.components.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AdvisorScreen(onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Without usage access, prompt for it instead of showing empty data.
    val hasAccess = remember { DataUsage.hasUsageAccess(context) }

    Scaffold(topBar = { HushTopBar("Advisor", onBack = onBack) }) { pad ->
        if (!hasAccess) {
            Box(Modifier.fillMaxSize().padding(pad).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "Grant Usage Access on the Data tab to see your spending insights and a plan to cut your data bill.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Ends the Scaffold content early, so no usage loading, plan reads or list are
            // composed without access; hasAccess is remembered, so access granted later is only
            // seen once this screen re-enters composition.
            return@Scaffold
        }

        // With no keys, the producer runs once per entry into composition, and all four queries
        // run on Dispatchers.Default. They replace the empty initial value in a single assignment,
        // so the tiles never mix old and new figures.
        val data by produceState(
            initialValue = AdvisorData(DataUsage.EMPTY, DataUsage.EMPTY, emptyList(), emptyList())
        ) {
            value = withContext(Dispatchers.Default) {
                AdvisorData(
                    mobile = DataUsage.mobileUsage(context),
                    wifi = DataUsage.wifiUsage(context),
                    mobileDaily = DataUsage.dailySeries(context, DataUsage.mobileType()).map { it.toFloat() },
                    wifiDaily = DataUsage.dailySeries(context, DataUsage.wifiType()).map { it.toFloat() }
                )
            }
        }
        // Plans and the carrier name are read once and remembered, so edits made while this screen
        // stays composed do not show here.
        val mobilePlan = remember { PlanPrefs.plan(context, "mobile") }
        val wifiPlan = remember { PlanPrefs.plan(context, "wifi") }
        val carrier = remember { PlanPrefs.carrierName(context) }

        // A null cost means the plan has no usable price. For the total it counts as zero, so a
        // per-GB mobile cost of 1500.0 plus an unmetered Wi-Fi plan gives 1500.0.
        val mobileCost = planCost(mobilePlan, data.mobile.totalBytes)
        val wifiCost = planCost(wifiPlan, data.wifi.totalBytes)
        val totalCost = (mobileCost ?: 0.0) + (wifiCost ?: 0.0)
        // Combined mobile + Wi-Fi daily series for the big spend card's sparkline.
        val spendDaily = remember(data) {
            // Element-wise sums need equal lengths, so [1,2] and [3,4] give [4,6]. Mismatched or
            // empty series fall back to the mobile series alone.
            if (data.mobileDaily.size == data.wifiDaily.size && data.mobileDaily.isNotEmpty()) {
                data.mobileDaily.indices.map { data.mobileDaily[it] + data.wifiDaily[it] }
            } else data.mobileDaily
        }

        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { SectionHeader("This month") }

            // Money-first spend summary across mobile + Wi-Fi.
            item {
                // Money is shown only when at least one plan produced a positive cost; otherwise
                // the headline is the combined byte total.
                StatTile(
                    label = "Spend · last 30 days",
                    primary = if (totalCost > 0) naira(totalCost) else gb(data.mobile.totalBytes + data.wifi.totalBytes),
                    subtitle = gb(data.mobile.totalBytes + data.wifi.totalBytes) + " total · last 14 days shown",
                    daily = spendDaily
                )
            }

            item { SectionHeader("By network") }

            // Colour-coded network comparison: the expensive mobile pane vs free Wi-Fi.
            item {
                StatTile(
                    label = "Mobile · 30 days",
                    primary = mobileCost?.let { naira(it) } ?: gb(data.mobile.totalBytes),
                    subtitle = gb(data.mobile.totalBytes) + " · the costly one",
                    daily = data.mobileDaily
                )
            }
            item {
                StatTile(
                    label = "Wi-Fi · 30 days",
                    primary = wifiCost?.let { naira(it) } ?: gb(data.wifi.totalBytes),
                    subtitle = gb(data.wifi.totalBytes) + " · doesn't use your bundle",
                    daily = data.wifiDaily,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Mobile vs Wi-Fi split bar.
            item { MobileWifiBar(data.mobile, data.wifi, mobileCost, wifiCost) }

            item { SectionHeader("Suggestions") }
            item { BiggestSpender(data.mobile, mobilePlan) }
            item { CheapestBundle(carrier) }

            item { SectionHeader("How to save data") }
            item {
                TipsCard(
                    tips = listOf(
                        "✅ Let Apps block background data — the biggest saver.",
                        "✅ Keep backups, updates and video on Wi-Fi.",
                        "✅ Turn on Data Saver in system settings.",
                        "✅ Stream music/video at 'low' quality.",
                        "✅ Use WelriMex's blocker to disconnect apps from your bundle."
                    )
                )
            }
        }
    }
}

/** A single horizontal split bar showing mobile vs Wi-Fi share of last-30-day spend/data. */
@Composable
private fun MobileWifiBar(mobile: UsageReport, wifi: UsageReport, mCost: Double?, wCost: Double?) {
    // Both sides use their modeled cost when both have one, and their byte counts otherwise, so
    // money is never compared with bytes.
    val costed = mCost != null && wCost != null
    val m = if (costed) mCost!! else mobile.totalBytes.toDouble()
    val w = if (costed) wCost!! else wifi.totalBytes.toDouble()
    // The denominator is at least 1.0, so two zero totals do not divide by zero. The clamp keeps
    // both Row weights above zero: m=300 and w=0 give 1.0, clamped to 0.98.
    val mFrac = (m / (m + w).coerceAtLeast(1.0)).toFloat().coerceIn(0.02f, 0.98f)
    Tile {
        Text("MOBILE VS WI-FI", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium)
        Row(Modifier.fillMaxWidth().height(12.dp)) {
            Box(
                Modifier.weight(mFrac).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
            )
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier.weight(1f - mFrac).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
            )
        }
        // Ties, including both sides at zero, show the mobile message.
        Text(
            if (m >= w) "Most of your spend is mobile — move what you can to Wi-Fi."
            else "Most of your usage is on Wi-Fi — nice and cheap.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun BiggestSpender(report: UsageReport, plan: Plan) {
    // Treats the first entry of report.apps as the biggest spender, so the result depends on that
    // list's order.
    val top = report.apps.firstOrNull()
    if (top == null) {
        Insight("Biggest data spender", "No mobile data recorded yet.")
        return
    }
    // Cost is added only for per-GB plans with a positive price, using decimal gigabytes. For
    // example, 2_500_000_000 bytes at 500 per GB gives 1250.0, shown as "₦1,250".
    val cost = if (plan.type == PlanType.PER_GB && plan.pricePerGb > 0)
        " · " + naira(top.bytes / 1_000_000_000.0 * plan.pricePerGb) else ""
    Insight(
        "Biggest spender (mobile)",
        "${top.label}: ${gb(top.bytes)}$cost in 30 days. Block it when your bundle is low."
    )
}

@Composable
private fun CheapestBundle(carrier: String?) {
    // Takes the first bundle listed for the carrier, and a null carrier is passed through
    // unchanged. An empty list shows the fallback text.
    val best = BundleCatalog.forCarrier(carrier).firstOrNull()
    if (best == null) {
        Insight("Lowest price per GB", "Open Bundles to compare prices.")
        return
    }
    // Thousands are grouped with "%,d", and the per-GB price is truncated to a whole number before
    // formatting.
    Insight(
        "Lowest price per GB",
        "${best.network} ${best.label} — ₦${"%,d".format(best.priceNgn)} (" +
                "₦%,d/GB) is the best unit price (indicative). ".format(best.pricePerGb.toLong()) +
                "Bigger bundles always win on ₦/GB — for the plan that's cheapest for how much " +
                "you ACTUALLY use (live prices), open the Bundle Optimizer."
    )
}

/**
 * Shared two-line card used by every suggestion: a title, then muted body text.
 */
@Composable
private fun Insight(title: String, body: String) {
    Tile {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Estimated Naira cost of [bytes] under [plan], or null if not modeled. */
private fun planCost(plan: Plan, bytes: Long): Double? = when (plan.type) {
    // Uses decimal gigabytes, so 1_000_000_000 bytes at price p costs exactly p. A zero or
    // negative price yields null.
    PlanType.PER_GB -> if (plan.pricePerGb > 0) bytes / 1_000_000_000.0 * plan.pricePerGb else null
    // A flat plan's cost is its whole monthly price whatever the byte count.
    PlanType.FLAT_MONTHLY -> if (plan.monthlyPrice > 0) plan.monthlyPrice else null
    // Unmetered plans are never costed, so their tiles show bytes instead.
    PlanType.UNMETERED -> null
}

/**
 * Truncates toward zero rather than rounding, so 1249.9 becomes "₦1,249". The grouping separator
 * follows the default locale.
 */
private fun naira(v: Double) = "₦%,d".format(v.toLong())

private fun gb(bytes: Long): String = when {
    // Thresholds are decimal: 1_500_000 bytes gives "1.5 MB". Below a megabyte, "%.0f" rounds, so
    // 999 bytes shows as "1 KB".
    bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1_000_000_000.0)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    else -> "%.0f KB".format(bytes / 1_000.0)
}

@Composable
private fun TipsCard(tips: List<String>) {
    // Tighter spacing than the default Tile, with each tip drawn as its own Text in list order.
    Tile(spacing = 6.dp) {
        tips.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
