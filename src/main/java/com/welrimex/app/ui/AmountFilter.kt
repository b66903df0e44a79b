package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

// Strip a custom-amount entry down to digits only.
internal class AmountFilter(
    private val amount: MutableState<String>,
) : (String) -> Unit {
    /**
     * Empty input stays empty, and SpendAction then sends a null amount.
     */
    override fun invoke(input: String) { amount.value = input.filter(Char::isDigit) }
}
