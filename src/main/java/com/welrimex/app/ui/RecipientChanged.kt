/*
 * Returns a callback that stores the recipient text exactly as typed, without filtering.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

fun recipientChanged(recipient: MutableState<String>): (String) -> Unit = {
  recipient.value = it
}
