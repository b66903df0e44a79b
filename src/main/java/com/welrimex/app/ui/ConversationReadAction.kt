package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation

/**
 * Mark-as-read / Mark-as-unread context-menu action; routes to markRead or
 * markUnread based on current unread count.
 */
internal class ConversationReadAction(
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Any unread count above zero marks the thread read. Zero or less marks it unread.
        if (conversation.unread > 0) {
            NearbyRepository.markRead(conversation.peerId)
        } else {
            NearbyRepository.markUnread(conversation.peerId)
        }
        onDismiss()
    }
}
