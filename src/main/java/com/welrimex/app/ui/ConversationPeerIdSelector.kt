/*
 * Maps a conversation to its peerId string; being internal, it is usable across the module.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

/** Keys conversations by `Conversation.peerId`. */
internal object ConversationPeerIdSelector : (Conversation) -> String {
    override fun invoke(conversation: Conversation) = conversation.peerId
}
