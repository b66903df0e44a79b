/*
 * Lazy-list item that renders up to the first four bundles in a carousel, or fewer when the list
 * is shorter, and whose click handler sets the shared detail state to the data buy tab.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrimex.app.bundles.Bundle

internal class BundleCarouselItem(
    private val bundles: List<Bundle>,
    private val detail: MutableState<BundlesDetail?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) = BundleCarousel(bundles.take(4), remember { CarouselDataBuyClick(detail) })
}
