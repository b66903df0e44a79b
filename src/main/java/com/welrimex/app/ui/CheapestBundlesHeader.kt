/*
 * Section header item titled "Cheapest bundles". Its second argument is the network that
 * BundleCatalog resolves for the given carrier string.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.SectionHeader

import com.welrimex.app.bundles.BundleCatalog

internal class CheapestBundlesHeader(private val carrier: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) =
        SectionHeader(
            "Cheapest bundles",
            BundleCatalog.networkOf(carrier),
        )
}
