/*
 * Callback that stores each picked rule-type index into typeIdx, with no range check.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Rule type picked. */
class RuleEditorTypeChange(private val typeIdx: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(it: Int) {
        setRuleEditorTypeIdx(typeIdx, it)
    }
}
