/*
 * Forwards each incoming (peer id, bytes) pair to NearbyController, tagged as Wi-Fi, while
 * collection runs.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.PeerTransport

internal suspend fun collectWifiIncoming(wifi: NearbyTransport) {
    wifi.incoming.collect { (peerId, bytes) ->
        NearbyController.onBytes(peerId, bytes, PeerTransport.WIFI)
    }
}
