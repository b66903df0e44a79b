package com.welrimex.app.ui

// FraudShield row's click — opens the fraud-shield detail route.
internal class FraudShieldClick(
    private val onDetail: (DetailRoute) -> Unit
) : () -> Unit {
    /**
     * A new FraudShield route is built on every click, unlike Settings.
     */
    override fun invoke() { onDetail(DetailRoute.FraudShield()) }
}
