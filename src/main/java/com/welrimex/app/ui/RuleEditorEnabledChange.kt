/*
 * Callback that writes each new toggle value into the shared enabled state through
 * setRuleEditorEnabled.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

class RuleEditorEnabledChange(private val enabled: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setRuleEditorEnabled(enabled, it)
    }
}
