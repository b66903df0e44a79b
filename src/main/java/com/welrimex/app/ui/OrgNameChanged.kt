/*
 * Text field callback that writes each edit into the shared new-name state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class OrgNameChanged(private val newName: MutableState<String>) : (String) -> Unit {

    override fun invoke(input: String) = setNewName(newName, input)
}
