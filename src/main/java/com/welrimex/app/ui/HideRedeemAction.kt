/*
 * Sets the shared showRedeem flag to false when called, and ShowRedeemAction sets it back to true.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HideRedeemAction(private val showRedeem: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showRedeem.value = false }
}
