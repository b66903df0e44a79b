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

// Item content for the vendor carousel's items { } block: renders the vendor at the given index.
internal class VendorHubItem(private val items: List<Vendor>) {
    /**
     * Index must be below items.size, so the items block should use this list's size.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val v = items[index]
        VendorHubCard(v)
    }
}
