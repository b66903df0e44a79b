package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.Pair

/** The user dismissed the code confirmation: clear it and do nothing. */
internal class ClearPendingCodeConfirm(
    private val pendingCodeConfirm: MutableState<Pair<String, String?>?>,
) : Function0<Unit> {
    /**
     * Only the pending code confirmation changes; nothing runs.
     */
    override fun invoke() {
        pendingCodeConfirm.value = null
    }
}
