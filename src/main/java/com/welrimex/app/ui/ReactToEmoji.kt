package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.ChatMessage

private class ReactToEmoji(
    private val message: ChatMessage,
    private val emoji: String,
    private val peerId: String,
    private val sheetFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // A "me" entry in the emoji's reactor set marks this device's own reaction; an absent
        // emoji counts as not reacted.
        val reactedByMe = "me" in (message.reactions[emoji].orEmpty())
        NearbyController.react(peerId, message.id, emoji, reactedByMe)
        sheetFor.value = null
    }
}
