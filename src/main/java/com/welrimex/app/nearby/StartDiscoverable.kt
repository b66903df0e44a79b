package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.Peer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

private suspend fun startDiscoverable(
    peerFlows: List<StateFlow<List<Peer>>>,
) {
    // Merges the peers of all transports, keeping the first peer per id.
    val merged = combine(
        peerFlows,
    ) { lists -> lists.flatMap { it }.distinctBy { it.id } }
    // Never returns on its own: StateFlows never complete, so this collects until the coroutine is
    // cancelled.
    merged.collect { NearbyRepository.updateDiscovered(it) }
}
