/*
 * Sets the shared showRedeem flag to true, and HideRedeemAction or a successful redeem sets it
 * back to false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ShowRedeemAction(private val showRedeem: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showRedeem.value = true }
}
