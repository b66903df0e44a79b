/*
 * Passes each mesh ingest from the transport to NearbyController, tagged as Bluetooth, while
 * collection runs.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.PeerTransport

internal suspend fun collectBluetoothMesh(bt: NearbyTransport) {
    bt.meshIngress.collect { ingest ->
        NearbyController.onMeshIngress(ingest, PeerTransport.BLUETOOTH)
    }
}
