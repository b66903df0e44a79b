/*
 * Stores each string it receives as the shared redeem code, which RedeemRequest later sends.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class RedeemCodeChanged(private val redeemCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(code: String) { redeemCode.value = code }
}
