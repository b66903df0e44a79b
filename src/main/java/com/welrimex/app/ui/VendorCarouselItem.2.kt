package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.vendors.Vendor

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
