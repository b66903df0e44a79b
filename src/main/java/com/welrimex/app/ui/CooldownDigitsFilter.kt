/*
 * Stores only the digits of each input in cooldownMin, so input with no digits leaves an empty
 * string.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun cooldownDigitsFilter(cooldownMin: MutableState<String>): (String) -> Unit = { input ->
  cooldownMin.value = input.filter { c -> c.isDigit() }
}
