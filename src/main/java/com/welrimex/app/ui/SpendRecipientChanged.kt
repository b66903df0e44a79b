/*
 * Returns a callback that stores the recipient text exactly as typed.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun spendRecipientChanged(recipient: MutableState<String>): (String) -> Unit = {
  recipient.value = it
}
