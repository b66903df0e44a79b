/*
 * Deletes one message by id from a peer's conversation, then runs onDone.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.ChatMessage

internal class DeleteMessage(
    private val peerId: String,
    private val message: ChatMessage,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        NearbyRepository.deleteMessage(peerId, message.id)
        // onDone runs only after deleteMessage returns, so a throwing delete leaves the sheet
        // open.
        onDone()
    }
}
