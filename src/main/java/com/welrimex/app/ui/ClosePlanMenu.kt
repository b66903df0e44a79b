package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/**
 * Only hides the menu; whatever plan was selected before stays selected.
 */
fun closePlanMenu(planMenu: MutableState<Boolean>): () -> Unit = {
  planMenu.value = false
}
