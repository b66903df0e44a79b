/*
 * Transports that a Peer or Conversation records: Bluetooth or Wi-Fi.
 */
package com.welrimex.app.nearby.model

enum class PeerTransport { BLUETOOTH, WIFI }
