/*
 * Connects to a peer in at most two attempts, 800 ms apart, marking CONNECTING after the first
 * failure, CONNECTED and sending identity on success, or ERROR after both fail.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.PeerState
import kotlinx.coroutines.delay

internal suspend fun connectPeer(peerId: String, transport: NearbyTransport) {
    repeat(2) { attempt ->
        runCatching { transport.connect(peerId) }
            .onSuccess {
                NearbyRepository.setConnectionState(peerId, PeerState.CONNECTED)
                // Hand the identity proof over now that the link is up.
                NearbyController.sendIdentityWhenReady(peerId, transport)
                // Because repeat is inline, this return leaves connectPeer itself, which skips the
                // ERROR state below.
                return
            }
        if (attempt == 0) {
            NearbyRepository.setConnectionState(peerId, PeerState.CONNECTING)
            delay(800)
        }
    }
    NearbyRepository.setConnectionState(peerId, PeerState.ERROR)
}
