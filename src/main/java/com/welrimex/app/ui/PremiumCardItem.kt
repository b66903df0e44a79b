/*
 * Draws PremiumCard inside a lazy list item and passes it the current refresh counter.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class PremiumCardItem(private val entRefresh: MutableIntState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                // Reading intValue here makes the item recompose whenever RedeemHandler increments
                // the counter after a successful redeem.
                PremiumCard(entRefresh.intValue)
    }
}
