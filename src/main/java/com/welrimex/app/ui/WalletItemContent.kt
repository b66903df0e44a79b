/*
 * Renders the balance card in a lazy list item and wires its actions to shared state. Refresh only
 * increments refreshKey. Funding clears the status, requests a checkout off the main thread using
 * the saved email, then either records the checkout reference and opens its authorization page, or
 * shows the error.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Balance card row: refresh bumps the reload key; funding starts a checkout and opens its page in a tab.
@Composable
internal fun LazyItemScope.WalletItemContent(
    balance: androidx.compose.runtime.MutableState<WalletApi.Balance?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshKey: androidx.compose.runtime.MutableState<Int>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    status: androidx.compose.runtime.MutableState<String?>,
    pendingFundRef: androidx.compose.runtime.MutableState<String?>,
) {
    BalanceCard(
        balance = balance.value,
        loading = loading.value,
        onRefresh = remember { { refreshKey.value++ } },
        onFund = { amountNgn ->
            scope.launch {
                // Clearing first keeps an earlier message from showing while the new checkout is
                // requested.
                status.value = null
                val co = withContext(Dispatchers.IO) {
                    WalletApi.fundCheckout(context, amountNgn, BuyApi.savedEmail(context))
                }
                if (co.ok) {
                    // The reference stays set until awaitFundStatus clears it on a credited or
                    // failed result.
                    pendingFundRef.value = co.ref
                    openTab(context, co.authorizationUrl!!)
                } else {
                    // Falls back to a fixed message when the checkout returns no error text.
                    status.value = co.error ?: "Couldn't start funding."
                }
            }
        },
    )
}
