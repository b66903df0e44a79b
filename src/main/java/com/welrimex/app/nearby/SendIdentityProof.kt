package com.welrimex.app.nearby

import android.util.Log
import com.welrimex.app.nearby.model.PeerTransport

/**
 * Sends [payload] to [peerId] through the mesh when [viaMesh], else directly
 * over the [transport] instance. If sending fails, the `identityBindingSent`
 * entry for [mapKey]/[h] is removed.
 */
internal suspend fun NearbyController.sendIdentityProof(
    viaMesh: Boolean,
    peerId: String,
    payload: ByteArray,
    transport: PeerTransport,
    mapKey: String,
    h: Int,
) {
    // Mesh delivery failures come through IdentityBindingReset; exceptions thrown here go below.
    runCatching {
        if (viaMesh) {
            sendViaMesh(peerId, payload, IdentityOkCallback, IdentityBindingReset(mapKey, h))
        } else {
            // A null transportInstance sends nothing and leaves the mark set.
            transportInstance(transport)?.send(peerId, payload)
        }
    }.onFailure {
        Log.w("HushpalIdentity", "identity proof to $peerId failed: ${it.message}")
        // Same conditional removal as IdentityBindingReset, allowing the proof to resend.
        identityBindingSent.remove(mapKey, h)
    }
}
