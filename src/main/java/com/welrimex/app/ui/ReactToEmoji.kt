/*
 * Sends a reaction for one emoji on a message, then runs onDone.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.ChatMessage

internal class ReactToEmoji(
    private val message: ChatMessage,
    private val emoji: String,
    private val peerId: String,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // True only if "me" is listed under this emoji; an emoji with no entry yields an empty
        // list, so a first reaction passes false.
        val reactedByMe = "me" in (message.reactions[emoji].orEmpty())
        NearbyController.react(peerId, message.id, emoji, reactedByMe)
        onDone()
    }
}
