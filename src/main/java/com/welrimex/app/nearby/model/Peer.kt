/*
 * Peer snapshot whose signalStrength defaults to -100, state to DISCOVERED, and transport to
 * BLUETOOTH.
 */
package com.welrimex.app.nearby.model

data class Peer(
    val id: String,
    val name: String,
    val signalStrength: Int = -100,
    val lastSeen: Long = 0L,
    val state: PeerState = PeerState.DISCOVERED,
    val transport: PeerTransport = PeerTransport.BLUETOOTH
)
