/*
 * Renders the Wallet entry of a lazy list as a tile with an icon, a subtitle and a chevron, and
 * calls the stored callback when tapped. It is built the same way as EarnRow.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.ListRowTile

/**
 * The callback goes unchanged to the tile's onClick, so any () -> Unit works, EmptyAction
 * included.
 */
internal class WalletRow(private val onOpenWallet: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                ListRowTile(
                    "Wallet",
                    icon = Icons.Filled.AccountBalanceWallet,
                    subtitle = "Top up a reserve, auto-buy data when low",
                    showChevron = true,
                    onClick = onOpenWallet,
                )
    }
}
