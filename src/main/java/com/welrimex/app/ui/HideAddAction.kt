/*
 * No-argument callback that hides the add view by setting its show flag to false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HideAddAction(
    private val showAddState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetShowAdd(showAddState, false)
    }
}
