/*
 * A click handler object that writes its fixed network code into shared state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class SelectNetworkAction(
    private val code: String,
    private val network: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        network.value = code
    }
}
