/*
 * Coroutine body launched by SaveRuleAction. It runs SaveRuleCall on the IO dispatcher and waits
 * for the result. It then clears busy and reports a message through onSaved. On success it first
 * writes the enabled flag and threshold into WalletAutoTopUp's local cache, so the cache is
 * already updated when the message goes out.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan
import com.welrimex.app.wallet.WalletAutoTopUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The coroutine body: save the rule, unlock the button, seed the local cache, report. */
class SaveRuleTask(
    private val context: Context,
    private val onSaved: (String) -> Unit,
    private val network: String,
    private val type: String,
    private val msisdn: String,
    private val enabled: MutableState<Boolean>,
    private val selectedPlan: MutableState<Plan?>,
    private val amount: MutableState<String>,
    private val thresholdMb: MutableState<String>,
    private val cooldownMin: MutableState<String>,
    private val busy: MutableState<Boolean>
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = withContext(
            Dispatchers.IO,
            SaveRuleCall(context, network, type, msisdn, enabled, selectedPlan, amount, thresholdMb, cooldownMin)
        )
        // Busy is cleared for both success and error results, before any message is sent.
        setRuleEditorBusy(busy, false)
        if (r.ok) {
            // Cache the saved rule locally.
            val thrM = ruleEditorThresholdMb(thresholdMb).toIntOrNull()
            // The threshold is re-read from state with the same 1024 fallback that SaveRuleCall
            // uses, so a field holding "abc" caches 1024.
            WalletAutoTopUp.cacheRule(context, ruleEditorEnabled(enabled), thrM ?: 1024)
            // The enabled state is read again here to choose between the saved and turned-off
            // messages.
            onSaved(if (ruleEditorEnabled(enabled)) "Auto top-up saved ✓" else "Auto top-up turned off.")
        } else {
            onSaved(r.error ?: "Couldn't save the rule.")
        }
    }
}
