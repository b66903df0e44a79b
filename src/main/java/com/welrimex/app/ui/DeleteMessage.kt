package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.ChatMessage

private class DeleteMessage(
    private val peerId: String,
    private val message: ChatMessage,
    private val sheetFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Deletion is keyed by peer and message id; closing the sheet afterwards avoids leaving it
        // on a removed message.
        NearbyRepository.deleteMessage(peerId, message.id)
        sheetFor.value = null
    }
}
