/*
 * Builds the wallet screen's lazy list in a fixed order: wallet summary, an optional status line,
 * the spend header and card, then the Pro header and rule row. Every row gets the same
 * MutableState objects, so a status write or refreshKey increment made in one row is visible to
 * every row that reads them.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.CoroutineScope

internal class WalletScreenLazyColumnContent(
    private val balance: MutableState<WalletApi.Balance?>,
    private val loading: MutableState<Boolean>,
    private val refreshKey: MutableState<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val status: MutableState<String?>,
    private val pendingFundRef: MutableState<String?>,
    private val caps: MutableState<List<WalletApi.SponsoredCap>>,
    private val walletPro: MutableState<Boolean>,
    private val rule: MutableState<WalletApi.Rule?>,
) : ((LazyListScope) -> Unit) {
    override fun invoke(
        lazyListScope: LazyListScope,
    ) {
        // Only this row receives scope, context and pendingFundRef; the other rows get state
        // alone.
        lazyListScope.item { WalletItemContent(balance = balance, loading = loading,
                                                      refreshKey = refreshKey, scope = scope, context = context,
                                                      status = status, pendingFundRef = pendingFundRef) }
        // The status line is only shown while there is a message.
        status.value?.let { msg ->
            lazyListScope.item { WalletStatusItemContent(msg)(this) }
        }

        lazyListScope.item(content = spendSectionHeader)
        // Each row builds a new item object inside the item lambda and calls it with the item
        // scope.
        lazyListScope.item { SpendCardItem(balance = balance, caps = caps, status = status, refreshKey = refreshKey)(this) }

        lazyListScope.item(content = proSectionHeader)
        lazyListScope.item { WalletProRuleItem(walletPro = walletPro, rule = rule, status = status, refreshKey = refreshKey)(this) }
}
}
