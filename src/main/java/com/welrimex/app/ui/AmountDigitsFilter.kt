/*
 * Returns a text handler that stores only the digits of each input in amount, so "1,5a00" becomes
 * "1500".
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun amountDigitsFilter(amount: MutableState<String>): (String) -> Unit = { input ->
  amount.value = input.filter { c -> c.isDigit() }
}
