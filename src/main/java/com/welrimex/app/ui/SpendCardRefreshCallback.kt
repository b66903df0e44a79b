package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class SpendCardRefreshCallback(
    private val status: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) : (String) -> Unit {
    // Shows the result message and bumps the refresh key so the wallet data reloads.
    override fun invoke(
        msg: String,
    ) {
        // Incrementing always changes the value, even when the Int wraps at overflow.
        status.value = msg; refreshKey.value++
        }
}
