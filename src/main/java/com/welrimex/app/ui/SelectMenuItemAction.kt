/*
 * Sets menuFor to the captured conversation; calling it again with the same conversation leaves
 * the value unchanged.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.model.Conversation

private class SelectMenuItemAction(
    private val c: Conversation,
    private val menuFor: MutableState<Conversation?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = c
    }
}
