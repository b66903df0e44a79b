/*
 * Click handler that only sets the plan menu state to true, never to false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Open the plan picker. */
class RuleEditorPlanMenuOpen(private val planMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setRuleEditorPlanMenu(planMenu, true)
    }
}
