package com.welrimex.app.nearby.mesh

import com.welrimex.app.nearby.LocalIdentity

/**
 * Switches and shared state for the mesh relay layer.
 *
 * When [ENABLED] is true, payloads are wrapped in a MESH envelope that embeds the
 * sender's id and the recipient's id, and relays forward it toward the recipient
 * store-and-forward style.
 */
object Mesh {
    const val ENABLED: Boolean = true
    const val FORCE: Boolean = false

    /** How long to await a key handshake. */
    const val HANDSHAKE_TIMEOUT_MS = 12_000L

    // Inner payload type tags.
    const val INNER_DATA = 0x01
    /**
     * These tags travel in the envelope's one-byte innerType field and are read back unsigned, so
     * keep them within 0..255 and distinct.
     */
    const val INNER_KEY = 0x02
    const val INNER_VERSION = 0x03

    /** App-scoped router bound to this device's identity. */
    val router: MeshRouter by lazy { MeshRouter(LocalIdentity.id) }
}
