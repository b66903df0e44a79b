package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Obsah LazyColumn obrazovky pokrocileho soukromi; bez odemceni jen vyzva k odemceni.
internal class AdvancedPrivacyListContent(
    private val unlockedState: MutableState<Boolean>,
    private val context: Context,
    private val hostState: MutableState<String>,
    private val blocksState: MutableState<Set<String>>,
    private val allowsState: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // This item is always the first one, whether locked or not.
        listScope.item(content = ComposableSingletonsAdvancedPrivacyScreenKt.introText)
        // Reading unlockedState here means a change in the lock state rebuilds the list.
        if (!unlockedState.value) {
            listScope.item { AdvancedPrivacyLockedContent(unlockedState) }
            listScope.item(content = ComposableSingletonsAdvancedPrivacyScreenKt.lockedEndSpacer)
        } else {
            listScope.item { AdvancedPrivacyExportContent(context) }
            listScope.item(content = ComposableSingletonsAdvancedPrivacyScreenKt.customBlocksTitle)
            listScope.item { AdvancedPrivacyTileItem(hostState, context, blocksState, allowsState) }
            // Both sets are read once, so the empty check and the combined list see the same
            // snapshot.
            val blocked = blocksState.value
            val allowed = allowsState.value
            if (blocked.isEmpty() && allowed.isEmpty()) {
                listScope.item(content = ComposableSingletonsAdvancedPrivacyScreenKt.noCustomRulesText)
            } else {
                // blokovane hosty (true) pred povolenymi (false), kazda skupina serazena
                val combined = blocked.sorted().map { it to true } + allowed.sorted().map { it to false }
                // A host in both sets appears twice, once as blocked and once as allowed. For
                // example, blocked {b, a} and allowed {c} give [(a, true), (b, true), (c, false)],
                // which is 3 rows.
                listScope.hostRuleItemContent(combined, context, blocksState, allowsState)
            }
            listScope.item(content = ComposableSingletonsAdvancedPrivacyScreenKt.endSpacer)
        }
    }
}
