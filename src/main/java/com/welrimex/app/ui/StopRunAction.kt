/*
 * A callback that ends a run by clearing the running flag and incrementing the run token, for
 * example from 3 to 4, so the token differs from any value read earlier.
 */
package com.welrimex.app.ui

internal class StopRunAction(private val running: androidx.compose.runtime.MutableState<Boolean>, private val runToken: androidx.compose.runtime.MutableState<Int>) : (() -> Unit) {
    override fun invoke() {
        running.value = false
        runToken.value = runToken.value + 1
    }
}
