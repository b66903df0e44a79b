/*
 * When invoked, marks the message with ev.msgId as FAILED for peerId in NearbyRepository, keeping
 * no other state.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.MessageStatus
import com.welrimex.app.nearby.protocol.ChatEvent

internal class SendFailedCallback(private val peerId: String, private val ev: ChatEvent) : () -> Unit {
    override fun invoke() {
        NearbyRepository.updateMessageStatus(peerId, ev.msgId, MessageStatus.FAILED)
    }
}
