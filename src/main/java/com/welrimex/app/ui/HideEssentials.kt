/*
 * Closes the essentials view by setting showEssentials to false.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HideEssentials(private val showEssentials: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showEssentials.value = false
    }
}
