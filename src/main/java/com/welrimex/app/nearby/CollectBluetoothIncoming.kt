/*
 * Forwards each incoming (peer id, bytes) pair to NearbyController, tagged as Bluetooth, for as
 * long as collection runs.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.PeerTransport

internal suspend fun collectBluetoothIncoming(bt: NearbyTransport) {
    bt.incoming.collect { (peerId, bytes) ->
        NearbyController.onBytes(peerId, bytes, PeerTransport.BLUETOOTH)
    }
}
