package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Keep only digits in the fund-amount field. */
class BalanceCardAmountFilter(private val amount: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        // Drops signs, spaces and separators, so "1,000" becomes "1000".
        val clean = input.filter { ch -> ch.isDigit() }
        setBalanceCardAmount(amount, clean)
    }
}
