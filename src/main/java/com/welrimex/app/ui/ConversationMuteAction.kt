/*
 * Flips a conversation's muted state by peerId and then calls onDismiss.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation

/**
 * Mute/Unmute context-menu action; routes to NearbyRepository.mute/unmute.
 */
internal class ConversationMuteAction(
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The choice uses the muted flag captured at construction, not a fresh repository read.
        if (conversation.muted) {
            NearbyRepository.unmute(conversation.peerId)
        } else {
            NearbyRepository.mute(conversation.peerId)
        }
        onDismiss()
    }
}
