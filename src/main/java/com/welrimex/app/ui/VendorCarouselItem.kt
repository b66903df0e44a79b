package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.welrimex.app.vendors.Vendor

internal class VendorCarouselItem(
    private val vendors: State<List<Vendor>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading vendors.value here recomposes this item whenever the vendor list changes.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) =
        VendorCarousel(vendors.value)
}
