/*
 * Composable button text that reads the shared busy flag, so it shows the saving wording while
 * SaveRuleAction's launched save is in flight.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Save rule" / "Saving…" label. */
class RuleEditorSaveLabel(private val busy: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(text = if (ruleEditorBusy(busy)) "Saving…" else "Save rule")
    }
}
