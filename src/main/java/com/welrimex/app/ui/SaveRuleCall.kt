/*
 * Suspending body that reads the current editor states and passes them to WalletApi.setRule,
 * returning its SpendResult unchanged.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.Plan
import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.CoroutineScope

class SaveRuleCall(
    private val context: Context,
    private val network: String,
    private val type: String,
    private val msisdn: String,
    private val enabled: MutableState<Boolean>,
    private val selectedPlan: MutableState<Plan?>,
    private val amount: MutableState<String>,
    private val thresholdMb: MutableState<String>,
    private val cooldownMin: MutableState<String>,
) : suspend (CoroutineScope) -> WalletApi.SpendResult {
    /**
     * States are read when this runs, not at click time. Blank or non-numeric fields fall back:
     * amount becomes null, threshold becomes 1024, and cooldown becomes 24 * 60 = 1440. With no
     * plan selected, a null package code is sent.
     */
    override suspend fun invoke(scope: CoroutineScope): WalletApi.SpendResult {
        return WalletApi.setRule(
            context,
            ruleEditorEnabled(enabled),
            network,
            type,
            ruleEditorPlan(selectedPlan)?.packageCode,
            ruleEditorAmount(amount).toIntOrNull(),
            msisdn,
            ruleEditorThresholdMb(thresholdMb).toIntOrNull() ?: 1024,
            ruleEditorCooldownMin(cooldownMin).toIntOrNull() ?: 24 * 60
        )
    }
}
