/*
 * STAND-IN, for tests only: the phone across the room, in place of the Wi-Fi radio that isn't here.
 * It answers the app's mDNS calls (through Robolectric's NsdManager shadow) with its own service,
 * and listens on a loopback TCP socket where it speaks the app's own LAN framing, session keys
 * (SecureSessions), events (ChatCodec) and an Ed25519 identity proof that PeerIdentity checks.
 * It also relays (MeshRouter) to a second phone out of the app's range, with its own session.
 * The app's side (LanTransport, NearbyController, NearbyRepository) runs as it would on a phone.
 */
package com.welrimex.app.nearby

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.google.crypto.tink.subtle.Ed25519Sign
import com.welrimex.app.nearby.crypto.PeerIdentity
import com.welrimex.app.nearby.crypto.SecureSessions
import com.welrimex.app.nearby.mesh.MeshRouter
import com.welrimex.app.nearby.protocol.ChatCodec
import com.welrimex.app.nearby.protocol.ChatEvent
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf

class WifiPeerStandIn(
    val name: String = "Ada",
    val peerIdBytes: ByteArray = Random.nextBytes(4),
    private val keys: Ed25519Sign.KeyPair = Ed25519Sign.KeyPair.newKeyPair(),
) : AutoCloseable {
    private val idHex = peerIdBytes.joinToString("") { "%02x".format(it) }
    val peerId = "hw:$idHex"
    val idPub: ByteArray get() = keys.publicKey
    private val sessions = SecureSessions()
    // 127.0.0.2: a loopback address the app does not count as its own, as a LAN neighbour would be.
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.2"))
    @Volatile private var sock: Socket? = null
    @Volatile private var app: String? = null
    /** Every event the app sent us, decrypted. */
    val received = CopyOnWriteArrayList<ChatEvent>()
    @Volatile var appIdentityVerified = false

    // The far phone, reached only over the mesh through this one.
    private val farId = Random.nextBytes(4)
    val farPeerId = "hw:" + farId.joinToString("") { "%02x".format(it) }
    private val relay = MeshRouter(peerIdBytes)
    private val far = MeshRouter(farId)
    private val farSessions = SecureSessions()
    @Volatile private var appId: ByteArray? = null
    @Volatile private var farPending: ChatEvent? = null
    /** Every event the app sent the far phone, decrypted there. */
    val farReceived = CopyOnWriteArrayList<ChatEvent>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                sock = s
                thread(isDaemon = true) { read(s) }
            }
        }
    }

    /** Answer the app's discovery and resolve, as the phone's mDNS would. True once seen. */
    fun announce(context: Context): Boolean {
        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val listeners = nsd.getDiscoveryListeners("_welrimex._tcp.")
        if (listeners.isNullOrEmpty()) return false
        val info = NsdServiceInfo().apply {
            serviceName = name; serviceType = "_welrimex._tcp."
            host = server.inetAddress; port = server.localPort; setAttribute("id", idHex)
        }
        listeners.forEach { it.onServiceFound(info) }
        // A real NsdManager resolves over the network and calls a ResolveListener back later,
        // either with onServiceResolved or with onResolveFailed. Here every resolve listener for
        // this service is answered at once with onServiceResolved, using the same info, loopback
        // address and port.
        nsd.getResolveListeners(info)?.forEach { it.onServiceResolved(info) }
        return true
    }

    fun say(text: String, replyToId: String? = null): String =
        ChatEvent.text(text, replyToId, name).also { send(it) }.msgId

    fun typing() = send(ChatEvent.typing())

    fun readReceipt(msgId: String) = send(ChatEvent.ack(ChatEvent.Kind.READ_ACK, msgId))

    /** The far phone offers its session key over the mesh and says [text] once the app answers. */
    fun farSays(text: String, name: String = "Bea") {
        farPending = ChatEvent.text(text, null, name)
        farSessions.markKeySent(app!!)
        farOut(3, byteArrayOf(farSessions.localRecordVersion().toByte()))
        farOut(2, farSessions.localPublicKey(app!!))
    }

    private fun farOut(type: Int, inner: ByteArray) = frame(4, far.wrap(appId!!, type, inner))

    private fun farSend(ev: ChatEvent) = farOut(1, farSessions.seal(app!!, ChatCodec.encode(ev)))

    private fun farIngest(m: MeshRouter.Action.Ingest) {
        when (m.innerType) {
            3 -> farSessions.setPeerVersion(app!!, m.inner[0].toInt() and 0xFF)
            2 -> if (farSessions.onPeerKey(app!!, m.inner)) farPending?.let { farPending = null; farSend(it) }
            1 -> farSessions.open(app!!, m.inner)?.let(ChatCodec::decode)?.let { ev ->
                farReceived += ev
                if (ev.kind == ChatEvent.Kind.TEXT) farSend(ChatEvent.ack(ChatEvent.Kind.DELIVERY_ACK, ev.msgId))
            }
        }
    }

    fun send(ev: ChatEvent) = frame(1, sessions.seal(app!!, ChatCodec.encode(ev)))

    private fun frame(type: Int, payload: ByteArray) = synchronized(this) {
        DataOutputStream(sock!!.getOutputStream()).apply { writeByte(type); writeShort(payload.size); write(payload); flush() }
    }

    private fun read(s: Socket) = runCatching {
        val din = DataInputStream(s.getInputStream())
        while (true) {
            val type = din.readUnsignedByte()
            val payload = ByteArray(din.readUnsignedShort()).also { din.readFully(it) }
            when (type) {
                0 -> { appId = payload; app = "hw:" + payload.joinToString("") { "%02x".format(it) } }
                3 -> sessions.setPeerVersion(app!!, payload[0].toInt() and 0xFF)
                2 -> if (sessions.onPeerKey(app!!, payload) && sessions.markKeySent(app!!)) {
                    frame(3, byteArrayOf(sessions.localRecordVersion().toByte()))
                    frame(2, sessions.localPublicKey(app!!))
                    val sig = Ed25519Sign(keys.privateKey).sign(sessions.channelBinding(app!!))
                    send(ChatEvent.identity(b64(idPub), b64(sig)))
                }
                1 -> sessions.open(app!!, payload)?.let(ChatCodec::decode)?.let(::onEvent)
                4 -> (relay.onInbound(payload) as? MeshRouter.Action.Forward)?.let { far.onInbound(it.frame) as? MeshRouter.Action.Ingest }?.let(::farIngest)
            }
        }
    }

    private fun onEvent(ev: ChatEvent) {
        received += ev
        if (ev.kind == ChatEvent.Kind.TEXT) send(ChatEvent.ack(ChatEvent.Kind.DELIVERY_ACK, ev.msgId))
        if (ev.idPub != null && ev.idSig != null) appIdentityVerified = PeerIdentity.verify(
            Base64.getDecoder().decode(ev.idPub), Base64.getDecoder().decode(ev.idSig), sessions.channelBinding(app!!)!!,
        )
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    override fun close() { runCatching { sock?.close() }; server.close() }
}
