/*
 * Clears the thread stored under the conversation's peerId, then calls onDismiss.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation

/**
 * "Clear history" context-menu action.
 */
internal class ConversationClearAction(
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        NearbyRepository.clearThread(conversation.peerId)
        // Runs only after clearThread returns without throwing.
        onDismiss()
    }
}
