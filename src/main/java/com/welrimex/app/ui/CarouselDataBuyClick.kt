/*
 * Carousel click handler that writes the data buy tab into the shared detail state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class CarouselDataBuyClick(
    private val detail: MutableState<BundlesDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = BundlesDetail.Buy(BuyTabArg.DATA)
    }
}
