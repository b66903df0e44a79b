package com.welrimex.app.nearby.model

/**
 * A Peer starts in DISCOVERED by default, and Conversation carries this state too.
 */
enum class PeerState {
    DISCOVERED,      // Found in discovery scan
    CONNECTING,      // Connection in progress
    CONNECTED,       // Connection established
    DISCONNECTING,   // Disconnect in progress
    ERROR            // Connection error
}
