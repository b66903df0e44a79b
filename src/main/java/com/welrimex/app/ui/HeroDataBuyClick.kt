/*
 * Hero click handler that sets the shared detail state to the data buy tab.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HeroDataBuyClick(
    private val detail: MutableState<BundlesDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = BundlesDetail.Buy(BuyTabArg.DATA)
    }
}
