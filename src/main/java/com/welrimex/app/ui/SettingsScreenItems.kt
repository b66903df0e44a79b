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
 * Builds the settings rows in a fixed order. Its Function1 shape lets it serve as a LazyColumn
 * content block.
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
    @Suppress("LocalVariableName")
    override fun invoke(`$this$LazyColumn`: LazyListScope) {
        // Fixed rows use shared content blocks that take nothing from this instance's parameters.
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-4`)
        `$this$LazyColumn`.item {
            walletItem(onOpenWallet)
        }
        `$this$LazyColumn`.item {
            earnItem(onOpenEarn)
        }
        // Unlike its neighbours, this row writes state directly instead of invoking a passed-in
        // callback.
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Redeem a code",
                body = "Have a promo code? Unlock premium",
                icon = Icons.Filled.Redeem,
                enabled = true,
                // Opens the redeem dialog
                onClick = remember { { showRedeem.value = true } },
            )
        }
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Gift premium",
                body = "Pay for a feature for someone else (by Support ID)",
                icon = Icons.Filled.CardGiftcard,
                enabled = true,
                onClick = onOpenGift,
            )
        }
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Work",
                body = "Join your employer's work policy",
                icon = Icons.Filled.Work,
                enabled = true,
                onClick = onOpenWork,
            )
        }
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Manage organisations",
                body = "Run your team, school or community — seats, policy, billing",
                icon = Icons.Filled.Business,
                enabled = true,
                onClick = onOpenPortal,
            )
        }
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-5`)
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Hushpals",
                body = "Your saved nearby contacts & their security codes",
                icon = Icons.Filled.Contacts,
                enabled = true,
                onClick = onOpenHushpals,
            )
        }
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "Trail Saver",
                body = "Record your route or share your live journey with a contact",
                icon = Icons.Filled.Place,
                enabled = true,
                onClick = onOpenTrail,
            )
        }
        `$this$LazyColumn`.item {
            ListRowTile(
                title = "What's new",
                body = "Latest changes & release notes",
                icon = Icons.Filled.NewReleases,
                enabled = true,
                onClick = onOpenChangelog,
            )
        }
        `$this$LazyColumn`.item {
            // Passes the state holder itself rather than its value, so the row can both read and
            // update it.
            entRefreshItem(entRefresh)
        }
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-6`)
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-7`)
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-8`)
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-9`)
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-10`)
        `$this$LazyColumn`.item(content = `ComposableSingletons$SettingsScreenKt`.`lambda-11`)
    }
}
