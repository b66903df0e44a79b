/*
 * Hero click handler that sets the shared detail state to the airtime buy tab.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HeroAirtimeBuyClick(
    private val detail: MutableState<BundlesDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = BundlesDetail.Buy(BuyTabArg.AIRTIME)
    }
}
