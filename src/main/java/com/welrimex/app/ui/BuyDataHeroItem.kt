/*
 * Lazy-list item that renders the buy hero with two remembered handlers: one sets the shared
 * detail state to the data buy tab, the other to the airtime buy tab.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BuyDataHeroItem(
    private val detail: MutableState<BundlesDetail?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) =
        BuyDataHero(remember { HeroDataBuyClick(detail) }, remember { HeroAirtimeBuyClick(detail) })
}
