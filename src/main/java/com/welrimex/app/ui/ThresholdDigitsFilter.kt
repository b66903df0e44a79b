/*
 * Stores only the digits of each input in thresholdMb, so "500MB" becomes "500".
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun thresholdDigitsFilter(thresholdMb: MutableState<String>): (String) -> Unit = { input ->
  thresholdMb.value = input.filter { c -> c.isDigit() }
}
