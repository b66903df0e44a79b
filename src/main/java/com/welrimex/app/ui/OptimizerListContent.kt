/*
 * Builds the rows of the optimizer list when handed a LazyListScope, reading each MutableState's
 * current value at that moment. After the header, a locked screen gets only an unlock tile and a
 * blurb. An unlocked one gets usage stats, an optional demand note, a network picker and chart,
 * then one block chosen by load state, and a closing footnote.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import com.welrimex.app.optimizer.Optimizer
import com.welrimex.app.payments.Plan

// Fills the optimizer list: an unlock prompt while locked, otherwise usage, network
// choice and the plan recommendations.
internal class OptimizerListContent(
    private val hasAccess: Boolean,
    private val failed: Boolean,
    private val result: Optimizer.Result?,
    private val unlocked: MutableState<Boolean>,
    private val usageGb: MutableState<Double>,
    private val currentMonthly: MutableState<Int?>,
    private val demandGb: MutableState<Double>,
    private val network: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val plans: MutableState<List<Plan>?>,
    private val stale: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * with(lazyColumn) makes every item call add a row to the scope passed in, and return@with
     * leaves the whole builder.
     */
    override fun invoke(lazyColumn: LazyListScope): Unit = with(lazyColumn) {
            item { Text("Data Optimizer", style = MaterialTheme.typography.headlineSmall) }
            if (!unlocked.value) {
                item { OptimizerTileItem(unlocked)(this) }
                item {
                    Text("Finds how to save data on your plan, from your real SMS history. " +
                        "One-time payment via Paystack.",
                        style = MaterialTheme.typography.bodySmall,
                        color = mutedTextColor(),
                    )
                }
                // Returning here skips every later row, the footnote included, so a locked screen
                // shows just header, tile and text.
                return@with
            }
            // Missing access only adds a notice; the rows below are still built.
            if (!hasAccess) {
                item {
                    Text("Complete your one-time payment to unlock unlimited optimizer refreshes.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            item { UsageStatItem(usageGb, currentMonthly)(this) }
            // Needs demand above usage by more than 15%: at 10 GB usage the bar is 11.5, so 11.6
            // shows the note and 11.5 does not. The positive-usage check stops any demand counting
            // as excess against zero.
            if (usageGb.value > 0 && demandGb.value > usageGb.value * 1.15) {
                item { DemandNoteItem(demandGb)(this) }
            }
            item {
                Text("Compare for network", style = MaterialTheme.typography.labelLarge,
                    color = mutedTextColor())
            }
            item { NetworkPicker(network) }
            item { UsageChart(usageGb) }

            // Loading or null plans wins over failed, so the error appears only once plans are
            // present and loading is done.
            if (loading.value || plans.value == null) {
                item { Text("Loading plans…", style = MaterialTheme.typography.bodySmall) }
            } else if (failed) {
                item { ErrorText("Couldn't load recommendations.") }
            } else {
                // A null result counts as no recommendations, which leads to the NoRecommendations
                // row.
                val recs = result?.recommendations ?: emptyList()
                // A stale warning sits above the older results rather than replacing them.
                if (stale.value) {
                    item {
                        ErrorText("Prices couldn't refresh — showing the last good result. " +
                            "Re-check before buying.")
                    }
                }
                result?.monthlySavingsNgn?.let { savings ->
                    item { SavingsBanner(savings, demandGb) }
                }
                // Only index 0 passes true as the second argument; the third is true only when
                // usage is above zero.
                recs.forEachIndexed { i, rec -> item { RecommendationCard(rec, i == 0, usageGb.value > 0, network.value) } }
                if (recs.isEmpty()) item { NoRecommendations(network) }
            }

            item {
                Text("Estimates are derived from your own top-ups.\n" +
                    "No data is collected or shared.\n" +
                    "\"Typical\" rows are models, not live prices.",
                    style = MaterialTheme.typography.labelSmall,
                    color = footnoteColor(),
                )
            }
    }
}
