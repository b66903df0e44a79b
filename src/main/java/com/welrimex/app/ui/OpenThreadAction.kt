/*
 * Holds one conversation and, when invoked, passes its peerId to onOpenThread.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

internal class OpenThreadAction(private val onOpenThread: (String) -> Unit, private val c: Conversation) : () -> Unit {
    override fun invoke() = onOpenThread(c.peerId)
}
