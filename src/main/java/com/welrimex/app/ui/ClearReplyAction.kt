/*
 * Clears the reply target held in a MutableState that the caller owns.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.ChatMessage

/** Dismisses the pending reply. */
private class ClearReplyAction(
    private val replyingTo: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Writing null through the shared state recomposes every reader of replyingTo.
        replyingTo.value = null
    }
}
