/*
 * Renders the Earn entry of a lazy list as a tile with an icon, a subtitle and a chevron, and
 * calls the stored callback when tapped.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.ListRowTile

/**
 * The callback is kept unchanged and passed straight to the tile's onClick.
 */
internal class EarnRow(private val onOpenEarn: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                ListRowTile(
                    "Earn",
                    icon = Icons.Filled.Redeem,
                    subtitle = "Invite friends + cashback → unlock premium",
                    showChevron = true,
                    onClick = onOpenEarn,
                )
    }
}
