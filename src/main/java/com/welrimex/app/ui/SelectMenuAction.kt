/*
 * When invoked, writes its conversation into the shared menuFor state, replacing any earlier
 * selection, so readers of menuFor see it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.model.Conversation

internal class SelectMenuAction(
    private val c: Conversation,
    private val menuFor: MutableState<Conversation?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = c
    }
}
