/*
 * Writes each edit from the voucher field straight into the shared voucher state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class LoginVoucherChanged(private val voucher: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        voucher.value = input
    }
}
