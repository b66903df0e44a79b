package com.welrimex.app.ui

import com.welrimex.app.nearby.model.ChatMessage

/**
 * One row of the chat list; being sealed, a when over rows must handle Day, Msg and Unread.
 */
internal sealed interface ChatRow {
    /** A day-separator line ("Today", "Yesterday", …). */
    data class Day(val label: String) : ChatRow

    /** A message bubble; [showTail] tells whether the bubble gets a tail. */
    data class Msg(val m: ChatMessage, val showTail: Boolean) : ChatRow

    /** The "── N unread ──" marker above a conversation's first unread message. */
    data object Unread : ChatRow
}
