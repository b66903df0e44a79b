/*
 * Passes each emitted mesh ingest to NearbyController, tagged as Wi-Fi, and can be handed directly
 * to collect as a collector.
 */
package com.welrimex.app.nearby

import com.welrimex.app.nearby.mesh.MeshIngest
import com.welrimex.app.nearby.model.PeerTransport
import kotlinx.coroutines.flow.FlowCollector

internal object WifiMeshCollector : FlowCollector<MeshIngest> {
    override suspend fun emit(value: MeshIngest) {
        NearbyController.onMeshIngress(value, PeerTransport.WIFI)
    }
}
