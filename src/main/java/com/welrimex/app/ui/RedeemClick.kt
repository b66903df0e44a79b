/*
 * Starts a redeem when clicked. It marks the flow as busy, then launches a RedeemHandler in the
 * given coroutine scope with the shared states.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RedeemClick(
    private val scope: CoroutineScope, private val redeeming: MutableState<Boolean>,
    private val context: Context, private val redeemCode: MutableState<String>,
    private val entRefresh: MutableIntState, private val showRedeem: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before the launch so the label changes at once, without waiting for the coroutine to
        // start.
        redeeming.value = true
        scope.launch {
            // A new handler is built for each click, and the code's value is read only when the
            // request is sent.
            RedeemHandler(context, redeemCode, redeeming, entRefresh, showRedeem).run()
        }
    }
}
