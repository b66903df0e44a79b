/*
 * Performs a data purchase for the given network, type and number on the IO dispatcher and turns
 * the result into a status message. It reads the funding source, plan, amount and idempotency key
 * from shared Compose state. When the call returns, it clears the busy flag, may replace the key,
 * then hands the message to onDone.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan
import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Confirm-Pay handler: runs a sponsored spend when a concrete campaign is picked
// (sourceIdx 1..n), otherwise the normal spend. The idempotency key is rotated unless
// the request got no response (0), was rate-limited (429) or hit a 409 other than
// "prior_failed".
internal class SpendAction(
    private val caps: List<WalletApi.SponsoredCap>,
    private val onDone: (String) -> Unit,
    private val sourceIdx: MutableState<Int>,
    private val context: Context,
    private val network: String,
    private val type: String,
    private val msisdn: String,
    private val selectedPlan: MutableState<Plan?>,
    private val amount: MutableState<String>,
    private val idemKey: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Index 0 means the normal spend and index n maps to caps[n-1]; an index past the list
        // also gives null, so it falls back to the normal spend.
        val targetId = if (sourceIdx.value != 0) caps.getOrNull(sourceIdx.value - 1)?.campaignId
                       else null
        val r: WalletApi.SpendResult = withContext(Dispatchers.IO) {
            // With no plan the package code is null, and an empty amount string makes toIntOrNull
            // null too.
            val plan = selectedPlan.value
            if (targetId != null) {
                WalletApi.sponsoredSpend(
                    context, targetId,
                    network, type, msisdn,
                    plan?.packageCode, amount.value.toIntOrNull(),
                    idemKey.value,
                )
            } else {
                WalletApi.spend(
                    context, network, type, msisdn,
                    plan?.packageCode, amount.value.toIntOrNull(),
                    idemKey.value,
                )
            }
        }
        busy.value = false
        // A key that is kept is read again by the next invoke, so a retry after a 429 resends the
        // same key, while a 200 or a 500 gets a fresh one.
        if (r.httpCode != 0 && r.httpCode != 429 && (r.httpCode != 409 || r.reason == "prior_failed")) {
            idemKey.value = WalletApi.newIdemKey()
        }
        onDone(
            when {
                r.ok && r.delivered -> "Sent ✓"
                r.ok -> "Processing — we'll deliver shortly."
                else -> r.error ?: "Couldn't complete the purchase."
            }
        )
    }
}
