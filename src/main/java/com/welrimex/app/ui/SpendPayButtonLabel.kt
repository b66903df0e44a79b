/*
 * Shows the pay button text: "Paying…" while busy is true, otherwise payLabel. Reading busy.value
 * redraws the text when it changes.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun spendPayButtonLabel(payLabel: String, busy: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
  Text(if (busy.value) "Paying…" else payLabel)
}
