/*
 * Sealed routes that NearbyHost switches on exhaustively; Thread carries the peer id.
 */
package com.welrimex.app.ui

internal sealed interface NearbyRoute {
    data object Chats : NearbyRoute
    data object Discover : NearbyRoute
    data class Thread(val peerId: String) : NearbyRoute
}
