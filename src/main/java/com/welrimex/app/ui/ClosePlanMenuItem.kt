/*
 * Returns a click callback that hides the plan menu by setting planMenu to false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun closePlanMenuItem(planMenu: MutableState<Boolean>): () -> Unit = {
  planMenu.value = false
}
