package com.welrimex.app.nearby

import com.welrimex.app.nearby.protocol.ChatCodec
import com.welrimex.app.nearby.protocol.ChatEvent

/** Send [ev] over the peer's direct link when present, otherwise through the
 *  mesh if a mesh neighbour is up. [ok]/[err] report the outcome. */
internal suspend fun dispatchEvent(
    peerId: String,
    ev: ChatEvent,
    ok: () -> Unit,
    err: () -> Unit,
) {
    val ble = NearbyController.ble
    val lan = NearbyController.lan
    // A null transport counts as having no neighbours; either one suffices.
    val meshUp = ble?.hasMeshNeighbours() == true || lan?.hasMeshNeighbours() == true
    val direct = NearbyController.transportFor(peerId)
    // With no direct link the mesh is the fallback; otherwise err runs immediately.
    if (direct == null) {
        if (meshUp) NearbyController.sendViaMesh(peerId, ChatCodec.encode(ev), ok, err) else err()
        return
    }
    // A thrown send is reported through err and never rethrown.
    runCatching { direct.send(peerId, ChatCodec.encode(ev)) }
        .fold({ ok() }, { err() })
}
