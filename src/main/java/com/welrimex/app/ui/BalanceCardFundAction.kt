package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Fund with the custom amount (if it parses). */
class BalanceCardFundAction(private val onFund: (Int) -> Unit, private val amount: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Empty text, or digits past Int.MAX_VALUE, parse to null, so nothing is funded.
        val n = balanceCardAmount(amount).toIntOrNull()
        if (n != null) onFund(n)
    }
}
