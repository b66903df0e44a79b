/*
 * Both callbacks only set planMenu to false. The function returns a fresh lambda, and the class
 * does the same as a reusable function object.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun closePlanMenu(planMenu: MutableState<Boolean>): () -> Unit = {
  planMenu.value = false
}

// Close the data-plan picker menu.
internal class ClosePlanMenu(
    private val planMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { planMenu.value = false }
}
