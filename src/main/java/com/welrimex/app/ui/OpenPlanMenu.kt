package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

// Open the data-plan picker menu.
internal class OpenPlanMenu(
    private val planMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the shared flag that ClosePlanMenu and plan clicks reset to false.
     */
    override fun invoke() { planMenu.value = true }
}
