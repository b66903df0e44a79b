/*
 * Returns a selection callback that writes the chosen index into sourceIdx as given.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun sourceIndexChanged(sourceIdx: MutableState<Int>): (Int) -> Unit = { index ->
  sourceIdx.value = index
}
