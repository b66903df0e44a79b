package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanType

// Keeps only the digits of the entered text, then emits the updated plan.
class PlanEditorMonthChange(
    private val month: MutableState<String>,
    private val onChange: (Plan) -> Unit,
    private val type: MutableState<PlanType>,
    private val ppg: MutableState<String>,
    private val cap: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Pasted "1a2" becomes "12"; input without digits leaves an empty string.
        month.value = it.filter { c -> c.isDigit() }
        // Runs after month is set, so the emitted plan sees the new value.
        planEditorCardEmit(onChange, type, ppg, month, cap)
    }
}
