package com.welrimex.app.ui

/** Click → fund the wallet with this naira amount. */
class BalanceCardPresetAction(private val onFund: (Int) -> Unit, private val preset: Int) :
    () -> Unit {
    /**
     * Passes the fixed preset through as-is, with no validation here.
     */
    override fun invoke() {
        onFund(preset)
    }
}
