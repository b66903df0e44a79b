/*
 * Flips the shared showArchived flag on each call: false becomes true, true becomes false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleArchivedAction(private val showArchived: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showArchived.value = !showArchived.value
    }
}
