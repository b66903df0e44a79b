/*
 * Conversation summary for one peer: last message, timestamp, unread count, and archived, pinned
 * and muted flags defaulting to false.
 */
package com.welrimex.app.nearby.model

data class Conversation(
    val peerId: String,
    val name: String,
    val transport: PeerTransport,
    val state: PeerState,
    val lastMessage: ChatMessage?,
    val lastTs: Long,
    val unread: Int,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false
)
