/*
 * Retries sending identity to a peer until NearbyController reports success.
 */
package com.welrimex.app.nearby

import kotlinx.coroutines.delay

private suspend fun sendIdentityWhenReady(peerId: String, transport: NearbyTransport) {
    // At most 8 tries with a 400 ms pause after each failure, so up to 3.2 s of waiting.
    repeat(8) {
        if (NearbyController.maybeSendIdentity(peerId, transport.kind, false)) return
        delay(400)
    }
}
