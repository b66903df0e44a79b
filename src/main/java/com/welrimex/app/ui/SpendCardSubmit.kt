package com.welrimex.app.ui

import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.Plan
import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.launch

// Submit action for the spend card: validates the recipient number, marks the card busy and launches the spend.
internal class SpendCardSubmit(
    private val onDone: (String) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val recipient: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val caps: List<WalletApi.SponsoredCap>,
    private val sourceIdx: androidx.compose.runtime.MutableState<Int>,
    private val context: android.content.Context,
    private val network: String,
    private val type: String,
    private val selectedPlan: androidx.compose.runtime.MutableState<Plan?>,
    private val amount: androidx.compose.runtime.MutableState<String>,
    private val idemKey: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val msisdn = BuyApi.normalizeMsisdn(recipient.value)
        // A bad number returns before busy is set, so the card never stays locked; onDone gets the
        // message instead.
        if (msisdn == null) { onDone("Enter a valid Nigerian number (e.g. 08012345678)."); return }
        // Set synchronously, before the coroutine starts, so the card is busy from the tap onward;
        // busy is handed to SpendAction rather than reset here.
        busy.value = true
        scope.launch {
            SpendAction(caps, onDone, sourceIdx, context, network, type, msisdn, selectedPlan, amount, idemKey, busy)()
        }
    }
}
