/*
 * No-argument callback that sets the show-downtime flag to false, hiding the downtime view.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HideDowntimeAction(
    private val showDowntimeState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetShowDowntime(showDowntimeState, false)
    }
}
