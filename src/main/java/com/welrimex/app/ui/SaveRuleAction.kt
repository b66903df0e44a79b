/*
 * Click handler for saving an auto top-up rule. It normalizes the recipient number and stops with
 * a message if that fails. Otherwise it sets busy to true and launches SaveRuleTask in the given
 * scope with the normalized number. SaveRuleTask clears the flag afterwards.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Validates the recipient, locks the button and saves the rule in the background. */
class SaveRuleAction(
    private val onSaved: (String) -> Unit,
    private val scope: CoroutineScope,
    private val recipient: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val network: String,
    private val type: String,
    private val enabled: MutableState<Boolean>,
    private val selectedPlan: MutableState<Plan?>,
    private val amount: MutableState<String>,
    private val thresholdMb: MutableState<String>,
    private val cooldownMin: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val recipientN = BuyApi.normalizeMsisdn(ruleEditorRecipient(recipient))
        // A null result means the number could not be normalized. The error message goes out
        // through onSaved, the same callback that reports success.
        if (recipientN == null) {
            onSaved("Enter a valid Nigerian number.")
            return
        }
        setRuleEditorBusy(busy, true)
        scope.launch(
            block = SaveRuleTask(
                context = context, onSaved = onSaved,
                network, type, recipientN, enabled, selectedPlan, amount, thresholdMb, cooldownMin, busy
            )
        )
    }
}
