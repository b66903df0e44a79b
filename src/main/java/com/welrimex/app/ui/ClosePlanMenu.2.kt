package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

// Close the data-plan picker menu.
internal class ClosePlanMenu(
    private val planMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Plan items in PlanMenuContent clear the same flag themselves.
     */
    override fun invoke() { planMenu.value = false }
}
