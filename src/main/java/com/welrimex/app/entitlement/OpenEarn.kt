package com.welrimex.app.entitlement

import androidx.compose.runtime.mutableStateOf

/**
 * One-shot "open the 'Earn more' sheet" signal. Any code can [request] it; an observer
 * reads [pending] and clears it with [consume].
 */
object OpenEarn {
    /**
     * Compose state lets composables that read pending recompose when request() is called.
     */
    private val pendingState = mutableStateOf(false)
    val pending: Boolean get() = pendingState.value

    fun request() { pendingState.value = true }

    /** Consume the signal if set. Returns whether it was set. */
    fun consume(): Boolean {
        val was = pending
        // Repeated requests before a consume collapse into one signal.
        if (was) pendingState.value = false
        return was
    }
}
