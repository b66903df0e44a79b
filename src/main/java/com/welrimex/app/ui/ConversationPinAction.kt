/*
 * Flips a conversation's pinned state by peerId and then calls onDismiss.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation

/**
 * Pin/Unpin context-menu action; routes to NearbyRepository.pin/unpin.
 */
internal class ConversationPinAction(
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The choice uses the pinned flag captured at construction, not a fresh repository read.
        if (conversation.pinned) {
            NearbyRepository.unpin(conversation.peerId)
        } else {
            NearbyRepository.pin(conversation.peerId)
        }
        onDismiss()
    }
}
