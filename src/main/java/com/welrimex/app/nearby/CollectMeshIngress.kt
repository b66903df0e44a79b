package com.welrimex.app.nearby

/** Collects the transport's mesh ingress flow; never returns. */
internal suspend fun collectMeshIngress(transport: NearbyTransport) {
    // A SharedFlow never completes, so only cancelling the calling coroutine ends this.
    transport.meshIngress.collect(WifiMeshCollector)
}
