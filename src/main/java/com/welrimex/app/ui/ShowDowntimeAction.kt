/*
 * Click callback that only sets showDowntime to true and never resets it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ShowDowntimeAction(private val showDowntime: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDowntime.value = true }
}
