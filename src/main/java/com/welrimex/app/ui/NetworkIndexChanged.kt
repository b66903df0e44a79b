/*
 * Returns a selection callback that writes the chosen index into netIdx as given, with no range
 * check.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun networkIndexChanged(netIdx: MutableState<Int>): (Int) -> Unit = { index ->
  netIdx.value = index
}
