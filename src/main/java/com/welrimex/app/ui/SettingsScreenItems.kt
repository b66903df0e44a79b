/*
 * Fills a lazy settings list with a fixed sequence of rows. The class holds navigation callbacks
 * and two shared state holders, and invoking it with a LazyListScope appends the items in
 * on-screen order. First comes a top spacer, then wallet and earn rows, then tiles that pass their
 * clicks to the callbacks. A premium card follows, then static shared items, ending with a spacer.
 * The class only passes its state holders on to the row builders and never reads them itself.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrimex.app.ui.components.ListRowTile

/**
 * Implements Function1<LazyListScope, Unit>, so an instance can be used wherever a
 * LazyListScope.() -> Unit content block is expected, because Kotlin treats the two types as the
 * same.
 */
@Suppress("FunctionName")
internal class SettingsScreenItems(
    private val onOpenWallet: () -> Unit,
    private val onOpenEarn: () -> Unit,
    private val showRedeem: MutableState<Boolean>,
    private val onOpenGift: () -> Unit,
    private val onOpenWork: () -> Unit,
    private val onOpenPortal: () -> Unit,
    private val onOpenHushpals: () -> Unit,
    private val onOpenTrail: () -> Unit,
    private val onOpenChangelog: () -> Unit,
    private val entRefresh: MutableIntState,
) : Function1<LazyListScope, Unit> {
    /**
     * Each item call adds one entry without a key, so the call order is the display order.
     * Inserting a call here shifts the position of every item after it.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item(content = ComposableSingletonsSettingsScreenKt.topSpacer)
        listScope.item {
            // WalletRow returns a function that takes the item scope. It is invoked inside the
            // item block so its content composes as part of that list item.
            WalletRow(onOpenWallet)(this)
        }
        listScope.item {
            EarnRow(onOpenEarn)(this)
        }
        listScope.item {
            // With no keys, remember keeps the first ShowRedeemAction across recompositions, so
            // onClick keeps the same identity. If a different showRedeem object is passed later,
            // this action still holds the first one.
            ListRowTile(
                title = "Redeem a code",
                subtitle = "Have a promo code? Unlock premium",
                icon = Icons.Filled.Redeem,
                enabled = true,
                // Opens the redeem dialog
                onClick = remember { ShowRedeemAction(showRedeem) },
            )
        }
        listScope.item {
            ListRowTile(
                title = "Gift premium",
                subtitle = "Pay for a feature for someone else (by Support ID)",
                icon = Icons.Filled.CardGiftcard,
                enabled = true,
                onClick = onOpenGift,
            )
        }
        listScope.item {
            ListRowTile(
                title = "Work",
                subtitle = "Join your employer's work policy",
                icon = Icons.Filled.Work,
                enabled = true,
                onClick = onOpenWork,
            )
        }
        listScope.item {
            ListRowTile(
                title = "Manage organisations",
                subtitle = "Run your team, school or community — seats, policy, billing",
                icon = Icons.Filled.Business,
                enabled = true,
                onClick = onOpenPortal,
            )
        }
        // A shared static item that takes no constructor data, placed between the organisations
        // tile and the Hushpals tile.
        listScope.item(content = ComposableSingletonsSettingsScreenKt.nearbyRadiosItem)
        listScope.item {
            ListRowTile(
                title = "Hushpals",
                subtitle = "Your saved nearby contacts & their security codes",
                icon = Icons.Filled.Contacts,
                enabled = true,
                onClick = onOpenHushpals,
            )
        }
        listScope.item {
            ListRowTile(
                title = "Trail Saver",
                subtitle = "Record your route or share your live journey with a contact",
                icon = Icons.Filled.Place,
                enabled = true,
                onClick = onOpenTrail,
            )
        }
        listScope.item {
            ListRowTile(
                title = "What's new",
                subtitle = "Latest changes & release notes",
                icon = Icons.Filled.NewReleases,
                enabled = true,
                onClick = onOpenChangelog,
            )
        }
        listScope.item {
            // Only this item receives entRefresh; PremiumCardItem follows the same builder pattern
            // as WalletRow.
            PremiumCardItem(entRefresh)(this)
        }
        // The items from here to the end take no constructor data, so they come from shared
        // singleton composables.
        listScope.item(content = ComposableSingletonsSettingsScreenKt.blocklistItem)
        listScope.item(content = ComposableSingletonsSettingsScreenKt.nearbyDataItem)
        listScope.item(content = ComposableSingletonsSettingsScreenKt.feedbackItem)
        listScope.item(content = ComposableSingletonsSettingsScreenKt.appUpdatesItem)
        listScope.item(content = ComposableSingletonsSettingsScreenKt.versionItem)
        // Always the last item, after the version entry.
        listScope.item(content = ComposableSingletonsSettingsScreenKt.endSpacer)
    }
}
