/*
 * Click callback that only sets showAdd to true and never resets it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ShowAddAction(private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showAdd.value = true }
}
