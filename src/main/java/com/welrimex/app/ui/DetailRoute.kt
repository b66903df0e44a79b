package com.welrimex.app.ui

/** The bottom tabs, by index. */
object Tab {
    const val HOME = 0
    const val DATA = 1
    const val BUNDLES = 2
    const val GUARD = 3
    const val NEARBY = 4
}

/** A screen that App opens over the tabs; back closes it. */
sealed interface DetailRoute {
    data object Settings : DetailRoute
    data object Scan : DetailRoute
    data object Report : DetailRoute
    data object Optimizer : DetailRoute
    data object Focus : DetailRoute
    data object Privacy : DetailRoute
    data object AdvancedRules : DetailRoute
    data object AdvancedPrivacy : DetailRoute
    data object CellAlerts : DetailRoute
    data class FraudShield(val initialText: String = "") : DetailRoute
    data object Wallet : DetailRoute
    data object Earn : DetailRoute
    data object Gift : DetailRoute
    data object Work : DetailRoute
    data object Portal : DetailRoute
    data object Hushpals : DetailRoute
    data object Trail : DetailRoute
    data object Changelog : DetailRoute
    data object Household : DetailRoute
}
