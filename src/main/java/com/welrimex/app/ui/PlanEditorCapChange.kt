/*
 * Acts as a (String) -> Unit callback for cap text: it keeps only the digits in cap, then passes
 * all four states and onChange to planEditorCardEmit.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.data.Plan
import com.welrimex.app.data.PlanType

class PlanEditorCapChange(
    private val cap: MutableState<String>,
    private val onChange: (Plan) -> Unit,
    private val type: MutableState<PlanType>,
    private val ppg: MutableState<String>,
    private val month: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores digits only, so "5,000" becomes "5000" before planEditorCardEmit reads cap.
        cap.value = it.filter { c -> c.isDigit() }
        // This runs after the write so that the emitted plan sees the new cap value.
        planEditorCardEmit(onChange, type, ppg, month, cap)
    }
}
