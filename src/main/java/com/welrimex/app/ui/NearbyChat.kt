/*
 * Turns a peer id into a Nearby chat thread id, unchanged.
 */
package com.welrimex.app.ui

/** A Nearby chat thread is keyed by the peer it is with. */
internal object NearbyChat {
    fun threadId(peerId: String): String = peerId
}
