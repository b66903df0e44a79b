package com.welrimex.app.nearby

import com.welrimex.app.nearby.mesh.MeshIngest
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerTransport
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A local peer-to-peer transport. Payload bytes are opaque to it; nothing here
 * interprets what it carries.
 */
interface NearbyTransport {
    /** Live discovered peers. */
    val peers: StateFlow<List<Peer>>

    /** Inbound payloads: (peerId, opaque application bytes). */
    val incoming: SharedFlow<Pair<String, ByteArray>>

    /** Peer ids whose link has just become ready (session keys set up). */
    val connections: SharedFlow<String>

    /** Which wire this instance represents. */
    val kind: PeerTransport

    // --- Mesh ---

    /** Flood [meshFrame], an already framed mesh envelope, to the directly discovered peers. */
    fun floodMesh(meshFrame: ByteArray)

    /** Incoming mesh ingress from any neighbour this instance holds. */
    val meshIngress: SharedFlow<MeshIngest>

    /** True if at least one mesh neighbour is present. */
    fun hasMeshNeighbours(): Boolean

    // --- Lifecycle ---

    fun start(displayName: String)

    fun rescan()

    /**
     * Disconnect now. Non-null [peerId] closes that peer only; null tears down
     * everything.
     */
    fun disconnect(peerId: String? = null)

    /**
     * Counterpart to start(displayName).
     */
    fun stop()

    // --- Connections ---

    /** True once a channel to [peerId] is established. */
    fun isConnected(peerId: String): Boolean

    /** Establish a channel to [peerId]. Suspends until connected or the transport gives up. */
    @Throws(IOException::class)
    suspend fun connect(peerId: String)

    /** Channel-binding material for the [peerId] channel. */
    fun channelBinding(peerId: String): ByteArray?

    // --- Sending ---

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    suspend fun send(peerId: String, bytes: ByteArray)

    /** True if this transport can reach [peerId]. */
    fun canReach(peerId: String): Boolean
}
