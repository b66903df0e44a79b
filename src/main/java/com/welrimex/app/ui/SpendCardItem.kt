/*
 * Fills one lazy-list row with the spend card. It reads the current balance and sponsored caps
 * from shared state, and hands over a callback that writes the spend result to status and
 * increments refreshKey.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrimex.app.wallet.WalletApi

internal class SpendCardItem(
    private val balance: MutableState<WalletApi.Balance?>,
    private val caps: MutableState<List<WalletApi.SponsoredCap>>,
    private val status: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // A missing balance is shown as 0 kobo rather than hiding the card.
        SpendCard(
              balanceKobo = balance.value?.balanceKobo ?: 0L,
              caps = caps.value,
              onSpent = remember {
                            SpendCardRefreshCallback(status, refreshKey)
                        },
            )
        }
}
