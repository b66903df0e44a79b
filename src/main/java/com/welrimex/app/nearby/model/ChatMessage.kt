/*
 * Immutable message value; status defaults to SENT, and each reactions key maps to a set, so
 * repeated values collapse.
 */
package com.welrimex.app.nearby.model

data class ChatMessage(
    val id: String,
    val peerId: String,
    val text: String,
    val fromMe: Boolean,
    val timeMs: Long,
    val status: MessageStatus = MessageStatus.SENT,
    val replyToId: String? = null,
    val reactions: Map<String, Set<String>> = emptyMap(),
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val viaMesh: Boolean = false
)
