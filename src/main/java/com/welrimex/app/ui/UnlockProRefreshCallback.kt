/*
 * Callback that only increments the shared refreshKey, with no status message.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class UnlockProRefreshCallback(private val refreshKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        refreshKey.value++
        }
}
