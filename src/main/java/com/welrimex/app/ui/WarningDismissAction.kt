/*
 * Sets the shared warningDismissed state to true when invoked.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class WarningDismissAction(private val warningDismissed: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    warningDismissed.value = true
  }
}
