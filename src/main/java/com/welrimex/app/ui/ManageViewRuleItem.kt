package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welrimex.app.portal.PortalApi

// Rule rows of ManageView; each item is an index into rules.
internal class ManageViewRuleItem(
    private val items: List<Int>,
    private val rules: SnapshotStateList<PortalApi.Rule>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        position: Int
    ) {
        val ruleIndex = items[position]
        // ruleIndex must be below rules.size, or this read throws.
        val rule = rules[ruleIndex]
        // Keyed on the index alone, so these callbacks are rebuilt when the index changes, not
        // when the rule changes.
        val onChange = remember(ruleIndex) {
            ManageViewRuleChanged(rules, ruleIndex)
        }
        val onRemove = remember(ruleIndex) {
            ManageViewRuleRemover(rules, ruleIndex)
        }
        RuleEditor(rule, onChange, onRemove)
    }
}
