/*
 * Picks the Pro section row from the walletPro flag. The flag is read during composition, so when
 * it changes, the next recomposition swaps between the editor and the unlock tile.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.wallet.WalletApi

internal class WalletProRuleItem(
    private val walletPro: MutableState<Boolean>,
    private val rule: MutableState<WalletApi.Rule?>,
    private val status: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) : @Composable() ((LazyItemScope) -> Unit) {
    // Pro users get the rule editor; everyone else sees the unlock tile.
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // A null rule is passed straight through to RuleEditor. Saving writes the message to
        // status and increments refreshKey, and remember holds one callback across recompositions.
        if (walletPro.value) { RuleEditor(rule = rule.value, onSave = remember {
                                                                                            RuleEditorSaveCallback(status, refreshKey)
                                                                                        }) } else {
                    Tile { TileContent(refreshKey)(this) }
                }
        }
}
