/*
 * Captures a conversation so that a no-argument click can open its thread by peerId.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private class OpenThreadItemAction(
    private val onOpenThread: (String) -> Unit,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() =
        onOpenThread(c.peerId)
}
