/*
 * Stores typed airtime input with non-digits dropped and cut to six characters, so "12a3" becomes
 * "123".
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class AirtimeTextHandler(
    private val airtimeText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        airtimeText.value = input.filter(Char::isDigit).take(6)
    }
}
