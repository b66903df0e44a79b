package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.ChatMessage

/**
 * Starts a reply to the selected message and closes the action sheet.
 */
private class ReplyToMessage(
    private val message: ChatMessage,
    private val replyingTo: MutableState<ChatMessage?>,
    private val sheetFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Set the reply target before clearing the sheet; the reply stays after the sheet's
        // selection is dropped.
        replyingTo.value = message
        sheetFor.value = null
    }
}
