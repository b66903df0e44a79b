/*
 * Maps each conversation to its peerId, for use as a stable row key.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

/** Keys rows by peerId. */
private object ConversationKeySelector : (Conversation) -> String {
    override fun invoke(conversation: Conversation) =
        conversation.peerId
}
