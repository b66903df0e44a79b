/*
 * Handles edits to the price-per-GB text. It keeps only the digits, then passes the shared
 * plan-editor state to planEditorCardEmit.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanType

internal class PlanDigitsChange(
    private val ppg: MutableState<String>,
    private val onChange: (Plan) -> Unit,
    private val type: MutableState<PlanType>,
    private val month: MutableState<String>,
    private val cap: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Any non-digit is dropped, so "1,5a0" becomes "150" and "-3.2" becomes "32".
        ppg.value = it.filter(Char::isDigit)
        planEditorCardEmit(onChange, type, ppg, month, cap)
    }
}
