package com.welrimex.app.ui

import com.welrimex.app.nearby.model.ChatMessage

/**
 * Starts a reply to the selected message and closes the action sheet.
 */
internal class ReplyToMessage(
    private val message: ChatMessage,
    private val setReply: (ChatMessage) -> Unit,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Set the reply target before clearing the sheet; the reply stays after the sheet's
        // selection is dropped.
        setReply(message)
        onDone()
    }
}
