package com.welrimex.app.ui

import com.welrimex.app.wallet.WalletApi

// Loads balance, sponsored caps and the current rule in one go.
internal suspend fun loadWalletData(context: android.content.Context) = Triple(
    WalletApi.balance(context),
    WalletApi.sponsoredCaps(context),
    WalletApi.getRule(context),
)
