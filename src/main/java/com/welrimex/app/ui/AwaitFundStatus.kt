package com.welrimex.app.ui

import com.welrimex.app.wallet.WalletApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls the funding reference a few times and updates the wallet state once it settles.
internal suspend fun awaitFundStatus(
    ref: String,
    status: androidx.compose.runtime.MutableState<String?>,
    pendingFundRef: androidx.compose.runtime.MutableState<String?>,
    refreshKey: androidx.compose.runtime.MutableState<Int>,
) {
    val result = withContext(Dispatchers.IO) {
        var s = "pending"
        // At most four checks. The 2 s delay also follows the fourth, so a still-pending reference
        // takes about 8 s.
        repeat(4) {
            s = WalletApi.fundVerify(ref)
            // Only these two strings end polling early; any other value counts as pending.
            if (s == "credited" || s == "failed") return@withContext s
            delay(2_000)
        }
        s
    }
    // Only a credit bumps refreshKey to reload the balance.
    when (result) {
        "credited" -> { status.value = "Wallet funded ✓"; pendingFundRef.value = null; refreshKey.value++ }
        "failed" -> { status.value = "Funding didn't complete."; pendingFundRef.value = null }
        // else still pending: keep the pending reference.
    }
}
