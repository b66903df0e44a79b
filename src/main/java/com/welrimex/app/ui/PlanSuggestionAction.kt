/*
 * Fills the price-per-GB field from a suggested value, then passes the shared plan-editor state to
 * planEditorCardEmit.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanType

internal class PlanSuggestionAction(
    private val suggestion: Double,
    private val ppg: MutableState<String>,
    private val onChange: (Plan) -> Unit,
    private val type: MutableState<PlanType>,
    private val month: MutableState<String>,
    private val cap: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // toLong truncates toward zero, so a suggestion of 999.99 writes "999".
        ppg.value = suggestion.toLong().toString()
        planEditorCardEmit(onChange, type, ppg, month, cap)
    }
}
