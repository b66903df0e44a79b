/*
 * Flips a conversation's archived state by peerId and then calls onDismiss.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation

/**
 * Archive / Unarchive context-menu action; routes to NearbyRepository.archive/unarchive.
 */
internal class ConversationArchiveAction(
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The flag comes from the conversation captured at construction, so a stale snapshot picks
        // the old direction.
        if (conversation.archived) {
            NearbyRepository.unarchive(conversation.peerId)
        } else {
            NearbyRepository.archive(conversation.peerId)
        }
        onDismiss()
    }
}
