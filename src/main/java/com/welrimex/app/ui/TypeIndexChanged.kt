/*
 * Returns a selection callback that writes the chosen index into typeIdx as given.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun typeIndexChanged(typeIdx: MutableState<Int>): (Int) -> Unit = { index ->
  typeIdx.value = index
}
