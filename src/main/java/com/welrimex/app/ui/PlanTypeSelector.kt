/*
 * Applies a selected plan type by list index, then passes the shared plan-editor state to
 * planEditorCardEmit.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanType

internal class PlanTypeSelector(
    private val planTypes: List<PlanType>,
    private val type: MutableState<PlanType>,
    private val onChange: (Plan) -> Unit,
    private val ppg: MutableState<String>,
    private val month: MutableState<String>,
    private val cap: MutableState<String>
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // idx must lie within planTypes. An out-of-range index throws before type changes or
        // anything is emitted.
        type.value = planTypes[idx]
        planEditorCardEmit(onChange, type, ppg, month, cap)
    }
}
