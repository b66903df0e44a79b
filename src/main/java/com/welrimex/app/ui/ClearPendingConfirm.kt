package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe

/** The user dismissed the recipe confirmation: clear it and do nothing. */
internal class ClearPendingConfirm(
    private val pendingConfirm: MutableState<UssdRecipe?>,
) : Function0<Unit> {
    /**
     * Only the pending confirmation changes; no run state is touched.
     */
    override fun invoke() {
        pendingConfirm.value = null
    }
}
