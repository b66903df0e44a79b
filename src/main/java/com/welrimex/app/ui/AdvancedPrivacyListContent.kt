package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance

// Obsah LazyColumn obrazovky pokrocileho soukromi; bez odemceni jen vyzva k odemceni.
private class AdvancedPrivacyListContent(
    private val unlockedState: MutableState<Boolean>,
    private val context: Context,
    private val hostState: MutableState<String>,
    private val blocksState: MutableState<Set<String>>,
    private val allowsState: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // This item is always the first one, whether locked or not.
        listScope.item(content = `ComposableSingletons$AdvancedPrivacyScreenKt`.lambda_1)
        // Reading unlockedState here means a change in the lock state rebuilds the list.
        if (!unlockedState.value) {
            listScope.item(
                content = composableLambdaInstance(
                    950403622,
                    true,
                    AdvancedPrivacyLockedContent(unlockedState)
                )
            )
            listScope.item(content = `ComposableSingletons$AdvancedPrivacyScreenKt`.lambda_2)
        } else {
            listScope.item(
                content = composableLambdaInstance(
                    -913899518,
                    true,
                    AdvancedPrivacyContextContent(context)
                )
            )
            listScope.item(content = `ComposableSingletons$AdvancedPrivacyScreenKt`.lambda_5)
            listScope.item(
                content = composableLambdaInstance(
                    2067237892,
                    true,
                    AdvancedPrivacyHostContent(hostState, context, blocksState, allowsState)
                )
            )
            // Both sets are read once, so the empty check and the combined list see the same
            // snapshot.
            val blocked = blocksState.value
            val allowed = allowsState.value
            if (blocked.isEmpty() && allowed.isEmpty()) {
                listScope.item(content = `ComposableSingletons$AdvancedPrivacyScreenKt`.lambda_9)
            } else {
                // blokovane hosty (true) pred povolenymi (false), kazda skupina serazena
                val combined = blocked.sorted().map { it to true } + allowed.sorted().map { it to false }
                // Items are keyed by position, so each row's content comes from the combined list
                // by index. A host in both sets appears twice, once as blocked and once as
                // allowed. For example, blocked {b, a} and allowed {c} give [(a, true), (b, true),
                // (c, false)], which is 3 rows.
                listScope.items(
                    combined.size,
                    key = null,
                    contentType = { null },
                    itemContent = composableLambdaInstance(
                        -632812321,
                        true,
                        AdvancedPrivacyItemContent(combined, context, blocksState, allowsState)
                    )
                )
            }
            listScope.item(content = `ComposableSingletons$AdvancedPrivacyScreenKt`.lambda_10)
        }
    }
}
