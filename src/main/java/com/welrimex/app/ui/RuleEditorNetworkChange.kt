/*
 * Callback that stores each picked network index into netIdx, with no range check.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Network picked. */
class RuleEditorNetworkChange(private val netIdx: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(it: Int) {
        setRuleEditorNetIdx(netIdx, it)
    }
}
