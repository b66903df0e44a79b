/*
 * Finds peers on the local network through DNS-SD, links to them over TCP, and moves framed,
 * end-to-end encrypted messages and relayed mesh frames between them. start() takes a multicast
 * lock, opens a server socket on a free port and advertises that port with this device's id
 * attribute. It then browses for the same service type and resolves the services it finds, one at
 * a time, into the discovered, portByPeer, ipByPeer and nameToPeer maps. connect() dials a
 * resolved peer and sends HELLO, VERSION and KEY. One reader coroutine per socket passes frames to
 * handleLanFrame, which keys the socket by its hw: id in the shared sockets map and finishes the
 * key exchange in SecureSessions. send() needs both a socket in that map and a session that
 * becomes ready within the handshake timeout.
 */
package com.welrimex.app.nearby

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.welrimex.app.nearby.crypto.SecureSessions
import com.welrimex.app.nearby.mesh.Mesh
import com.welrimex.app.nearby.mesh.MeshIngest
import com.welrimex.app.nearby.mesh.MeshRouter
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.nearby.model.PeerTransport
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Wi-Fi / hotspot LAN transport over mDNS (Android NsdManager).
 *
 * Every peer both advertises itself and discovers the others. Each accepted/dialled socket
 * is driven by a length-prefixed framing reader.
 *
 * Handshake: a HELLO frame carrying the sender's peer id ties the socket to an `hw:`
 * id; VERSION and KEY frames set up the session, then encrypted DATA frames follow.
 *
 * Note: found services are resolved one at a time through the resolve queue.
 */
class LanTransport(context: Context) : NearbyTransport {
    override val kind = PeerTransport.WIFI

    private val appCtx = context.applicationContext
    private val nsd = appCtx.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * SupervisorJob keeps one failed reader or accept coroutine from cancelling the others, and
     * Dispatchers.IO runs the blocking socket reads, accepts and connects.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val sessions = SecureSessions()

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    override val peers: StateFlow<List<Peer>> = _peers.asStateFlow()

    /**
     * tryEmit never suspends. Once 64 undelivered items wait on a slow collector, it returns false
     * and that item does not reach the collectors.
     */
    private val _incoming = MutableSharedFlow<Pair<String, ByteArray>>(extraBufferCapacity = 64)
    override val incoming: SharedFlow<Pair<String, ByteArray>> = _incoming.asSharedFlow()
    /**
     * Emits a peer id each time a KEY frame from that peer is accepted, on both the dialling and
     * the accepting side.
     */
    private val _connections = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val connections: SharedFlow<String> = _connections.asSharedFlow()

    /** Mesh payloads ingested by the router for this device (source id, inner type, inner bytes). */
    private val _meshIngress = MutableSharedFlow<MeshIngest>(extraBufferCapacity = 64)
    override val meshIngress: SharedFlow<MeshIngest> = _meshIngress.asSharedFlow()

    /**
     * Used as the advertised mDNS service name, which peers show as this device's name.
     */
    private var displayName = "Me"
    /**
     * These four maps are filled together in onServiceResolved and cleared together by rescan and
     * stop. nameToPeer exists so onServiceLost, which only gets a service name, can find the hw:
     * id.
     */
    private val discovered = ConcurrentHashMap<String, Peer>()      // hw:id -> Peer
    private val portByPeer = ConcurrentHashMap<String, Int>()       // hw:id -> port
    private val ipByPeer = ConcurrentHashMap<String, String>()      // hw:id -> host
    private val nameToPeer = ConcurrentHashMap<String, String>()    // service name -> hw:id
    /**
     * One socket per hw: id. The HELLO handler and connect both overwrite this entry, so the
     * newest socket for a peer replaces an older one.
     */
    internal val sockets = ConcurrentHashMap<String, Socket>()       // hw:id -> socket

    // Serialise concurrent writes per peer (multiple senders -> one socket).
    private val writeLocks = ConcurrentHashMap<String, Any>()

    /**
     * Set by startServer. registerService reads its localPort, and stop closes it to end the
     * accept loop.
     */
    private var server: ServerSocket? = null
    /**
     * The name NSD actually registered, which can differ from displayName. onServiceFound compares
     * against it to skip this device's own advertisement.
     */
    private var registeredName: String? = null
    private var regListener: NsdManager.RegistrationListener? = null
    private var discListener: NsdManager.DiscoveryListener? = null
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolveService call is in flight. It is guarded with resolveQueue so that
     * only one resolve runs at a time.
     */
    private var resolving = false
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * The four steps run in order inside one coroutine because registerService needs the server's
     * port. start itself returns before any of them completes.
     */
    override fun start(displayName: String) {
        this.displayName = displayName.ifBlank { "Me" }
        scope.launch {
            acquireMulticast()
            startServer()
            registerService()
            startDiscovery()
        }
    }

    override fun rescan() {
        // Drop discovered peers (sockets stay); re-discovery then republishes whatever is actually there.
        discovered.clear(); portByPeer.clear(); ipByPeer.clear(); nameToPeer.clear()
        _peers.value = emptyList()
        // Sockets and sessions are left alone. A peer can report isConnected true but canReach
        // false until discovery resolves it again.
        scope.launch { stopDiscovery(); startDiscovery() }
    }

    /**
     * Closing the sockets makes each blocked reader's read throw, so those coroutines leave their
     * loops. sockets is already cleared by then, so their remove(id, sock) finds nothing, and
     * clearAll ends every session here instead.
     */
    override fun stop() {
        stopDiscovery()
        regListener?.let { runCatching { nsd.unregisterService(it) } }
        regListener = null
        sockets.values.forEach { runCatching { it.close() } }
        sockets.clear()
        runCatching { server?.close() }
        server = null
        multicastLock?.let { runCatching { if (it.isHeld) it.release() } }
        multicastLock = null
        discovered.clear(); portByPeer.clear(); ipByPeer.clear(); nameToPeer.clear()
        sessions.clearAll()
        _peers.value = emptyList()
        runCatching { scope.coroutineContext.cancel() }
    }

    /** Multicast lock so mDNS discovery receives multicast traffic on Wi-Fi. */
    private fun acquireMulticast() {
        // A missing Wi-Fi service or permission leaves multicastLock null. Server, registration
        // and discovery still go ahead.
        runCatching {
            val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("welrimex-nsd").apply {
                // Without reference counting, the single release in stop frees the lock however
                // many times acquire ran.
                setReferenceCounted(false); acquire()
            }
        }
    }

    // ---- Server (accept inbound LAN sockets) ----

    private fun startServer() {
        // Port 0 lets the system pick a free port. That port is what registerService advertises.
        val ss = runCatching { ServerSocket(0) }.getOrNull()
        if (ss == null) { Log.w(TAG, "no server socket"); return }
        server = ss
        scope.launch {
            while (!ss.isClosed) {
                // After stop closes the server, accept throws, getOrNull yields null and the loop
                // breaks.
                val sock = runCatching { ss.accept() }.getOrNull() ?: break
                Log.i(TAG, "lan inbound from ${sock.inetAddress?.hostAddress}")
                // An inbound socket's peer id is unknown until its HELLO frame arrives.
                startReader(LanConn(sock), knownPeerId = null)
            }
        }
    }

    /** Mutable holder so inbound (id via HELLO) and outbound (id known up front) share a reader. */
    internal class LanConn(val sock: Socket) { @Volatile var peerId: String? = null }

    /** Drive a socket with length-prefixed framing: [type:1][len:2][payload]. */
    internal fun startReader(conn: LanConn, knownPeerId: String?) {
        // Set before the coroutine starts, so the first frame from a dialled peer is already tied
        // to the id.
        conn.peerId = knownPeerId
        scope.launch {
            // An EOF from a closed peer or any read error ends the loop, and control falls through
            // to the cleanup below.
            runCatching {
                val din = DataInputStream(conn.sock.getInputStream())
                while (!conn.sock.isClosed) {
                    val type = din.readUnsignedByte()
                    // The length is read as unsigned, so payloads run from 0 to 65535 bytes. A
                    // zero length reads an empty payload and is still dispatched.
                    val len = din.readUnsignedShort()
                    val payload = ByteArray(len)
                    din.readFully(payload)
                    handleLanFrame(conn, type, payload)
                }
            }
            runCatching { conn.sock.close() }
            // A socket that never received HELLO has no id, so it needs no map or session cleanup.
            conn.peerId?.let { id ->
                // Only the peer's live socket ends its session; an older socket that a newer one
                // replaced in the map leaves the session to the live one.
                if (sockets.remove(id, conn.sock)) sessions.clear(id)
            }
        }
    }

    /** One inbound LAN frame, dispatched by type (HELLO/DATA/VERSION/KEY/MESH). */
    internal fun handleLanFrame(conn: LanConn, type: Int, payload: ByteArray) {
        // Unknown types are ignored. DATA, VERSION and KEY return early until a peer id is known,
        // so they are dropped if they arrive before HELLO.
        when (type) {
            // The id is "hw:" plus lowercase hex of the payload, so bytes 0x0a 0xff give
            // "hw:0aff". Storing it replaces any earlier socket for that id.
            TYPE_HELLO -> { val id = "hw:${toHex(payload)}"; conn.peerId = id; sockets[id] = conn.sock; Log.i(TAG, "lan HELLO from $id") }
            TYPE_DATA -> {
                val id = conn.peerId ?: return
                // A null result from open means the frame did not decrypt. That frame is logged
                // and dropped, and the connection stays up.
                val plain = sessions.open(id, payload)
                if (plain != null) { Log.i(TAG, "incoming from $id"); _incoming.tryEmit(id to plain) }
                else Log.w(TAG, "dropped undecryptable from $id")
            }
            // An empty payload is ignored. The byte is read unsigned, so 0xFF gives version 255.
            TYPE_VERSION -> { val id = conn.peerId ?: return; if (payload.isNotEmpty()) sessions.setPeerVersion(id, payload[0].toInt() and 0xFF) }
            TYPE_KEY -> {
                val id = conn.peerId ?: return
                // A rejected key produces no reply and no connection event.
                if (!sessions.onPeerKey(id, payload)) { Log.w(TAG, "bad KEY from $id"); return }
                // Only the side that has not yet sent its key replies, with VERSION before KEY. A
                // dialler has already marked its key sent in connect, so the acceptor answers once
                // and the exchange does not loop.
                if (sessions.markKeySent(id)) runCatching {
                    writeFrame(id, conn.sock, TYPE_VERSION, byteArrayOf(sessions.localRecordVersion().toByte()))
                    writeFrame(id, conn.sock, TYPE_KEY, sessions.localPublicKey(id))
                }.onFailure { Log.w(TAG, "KEY reply to $id failed: ${it.message}") }
                Log.i(TAG, "E2E established with $id")
                // This is emitted even when the reply write failed, because that failure is only
                // logged.
                _connections.tryEmit(id)
            }
            TYPE_MESH -> {
                // The router alone decides whether a mesh frame is relayed, delivered to this
                // device, or dropped.
                val action = Mesh.router.onInbound(payload)
                when (action) {
                    is MeshRouter.Action.Forward -> {
                        Log.i(TAG, "mesh FORWARD (relaying) ttl=${action.frame[1].toInt() and 0xFF} dst=${toHex(action.frame.copyOfRange(8, 12))} from=${conn.peerId}")
                        // Passing the sender's id keeps the frame from going straight back to it.
                        // A socket without an id yet passes null and floods to every socket.
                        floodMeshTo(action.frame, except = conn.peerId)
                    }
                    is MeshRouter.Action.Ingest -> { Log.i(TAG, "mesh INGEST src=${toHex(action.srcId)} innerType=${action.innerType}"); _meshIngress.tryEmit(MeshIngest(action.srcId, action.innerType, action.inner)) }
                    is MeshRouter.Action.Drop -> Log.i(TAG, "mesh drop: ${action.reason}")
                }
            }
        }
    }

    /** Gossip a routed mesh frame to every LAN socket (multi-hop coverage). */
    override fun floodMesh(meshFrame: ByteArray) = floodMeshTo(meshFrame, except = null)

    /** A WiFi/hotspot gossip mesh can only reach the peers this transport holds sockets to
     *  — `sockets` non-empty is our best "mesh neighbour exists". */
    override fun hasMeshNeighbours(): Boolean = sockets.isNotEmpty()

    /**
     * Iterates the live concurrent map without locking. A write failure to one peer is logged and
     * does not stop delivery to the rest.
     */
    private fun floodMeshTo(meshPayload: ByteArray, except: String?) {
        sockets.forEach { (peer, sock) ->
            if (peer != except) runCatching { writeFrame(peer, sock, TYPE_MESH, meshPayload) }
                .onFailure { Log.w(TAG, "lan mesh forward to $peer failed: ${it.message}") }
        }
    }

    private fun writeFrame(peerId: String, sock: Socket, type: Int, payload: ByteArray) {
        // getOrPut on a ConcurrentHashMap stores only one lock per peer, so every writer to that
        // peer synchronises on the same object. Header and payload of concurrent frames therefore
        // never interleave.
        val lock = writeLocks.getOrPut(peerId) { Any() }
        synchronized(lock) {
            val out = DataOutputStream(sock.getOutputStream())
            out.writeByte(type)
            // writeShort writes only the low 16 bits of the size, matching the reader's unsigned
            // 2-byte length.
            out.writeShort(payload.size)
            out.write(payload)
            out.flush()
        }
    }

    // ---- Advertise ----

    private fun registerService() {
        // If startServer failed there is no port, so nothing is advertised, though discovery still
        // runs.
        val port = server?.localPort ?: return
        val info = NsdServiceInfo().apply {
            serviceName = displayName
            serviceType = SERVICE_TYPE
            setPort(port)
            // Resolvers read this attribute to build the peer's hw: id and to recognise their own
            // advert.
            setAttribute("id", LocalIdentity.idHex)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                registeredName = info.serviceName; Log.i(TAG, "registered ${info.serviceName}")
            }
            override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) { Log.w(TAG, "register failed $e") }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
        }
        regListener = listener
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    // ---- Discover (resolve found services to learn host+port+id) ----

    private fun startDiscovery() {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) { Log.i(TAG, "lan discovery started") }
            override fun onServiceFound(info: NsdServiceInfo) {
                // Browsing is by SERVICE_TYPE, and this check also drops any result whose type
                // does not contain the app's service label.
                if (info.serviceType?.contains("welrimex") != true) return
                // registeredName is null until registration succeeds, so this device's own service
                // can get through here and is then filtered by id in onServiceResolved.
                if (info.serviceName == registeredName) return
                enqueueResolve(info)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Only services that resolved earlier have an entry, so losing an unresolved
                // service changes nothing.
                val id = nameToPeer.remove(info.serviceName) ?: return
                discovered.remove(id); portByPeer.remove(id); ipByPeer.remove(id); publish()
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery start failed $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discListener = listener
        runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    private fun stopDiscovery() {
        discListener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discListener = null
        // Pending resolves are discarded and the flag is reset, so a later startDiscovery can
        // resolve at once.
        synchronized(resolveQueue) { resolveQueue.clear(); resolving = false }
    }

    @Synchronized
    private fun enqueueResolve(info: NsdServiceInfo) { resolveQueue.add(info); resolveNext() }

    @Synchronized
    private fun resolveNext() {
        if (resolving) return
        // An empty queue leaves resolving false, so the next enqueue starts a resolve straight
        // away.
        val next = resolveQueue.poll() ?: return
        resolving = true
        @Suppress("DEPRECATION")
        nsd.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(i: NsdServiceInfo, e: Int) {
                // Another resolve is still running: put this one back at the front to retry.
                if (e == NsdManager.FAILURE_ALREADY_ACTIVE) synchronized(resolveQueue) { resolveQueue.addFirst(i) }
                // Both callbacks end in finishResolve, which clears the flag and starts the next
                // queued service, so the chain keeps going after failures too.
                finishResolve()
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress
                val rawId = info.attributes["id"]?.toString(Charsets.UTF_8)
                // A peer is skipped if it lacks a host or id, advertises this device's own id, or
                // resolves to one of this device's own addresses.
                if (host != null && rawId != null && rawId != LocalIdentity.idHex && host !in localIps()) {
                    val id = "hw:$rawId"
                    // Resolving the same id again overwrites its entry and refreshes its time, so
                    // there are no duplicates.
                    discovered[id] = Peer(id, info.serviceName ?: "Wi-Fi user", 0, nowMs(), PeerState.DISCOVERED, PeerTransport.WIFI)
                    portByPeer[id] = info.port
                    ipByPeer[id] = host
                    nameToPeer[info.serviceName] = id
                    publish()
                    Log.i(TAG, "lan peer resolved: ${info.serviceName} / $id @ $host:${info.port}")
                }
                finishResolve()
            }
        })
    }

    @Synchronized
    private fun finishResolve() { resolving = false; resolveNext() }

    private fun publish() {
        // Rebuilt whole from discovered on every change and sorted by service name.
        _peers.value = discovered.values.sortedBy { it.name }
    }

    /**
     * A peer counts as connected only if it has a socket in the map and that socket is connected.
     * Reachable means it was resolved and has a known port.
     */
    override fun isConnected(peerId: String): Boolean = sockets[peerId]?.isConnected == true
    override fun canReach(peerId: String): Boolean = portByPeer.containsKey(peerId)
    override fun channelBinding(peerId: String): ByteArray? = sessions.channelBinding(peerId)

    // ---- Outbound ----

    override suspend fun connect(peerId: String) {
        // The check returns early when a connected socket for this id already exists, whether this
        // side dialled it or the peer's HELLO registered it.
        if (sockets[peerId]?.isConnected == true) { Log.i(TAG, "already connected $peerId"); return }
        val host = ipByPeer[peerId] ?: throw IllegalStateException("unknown LAN peer $peerId")
        val port = portByPeer[peerId] ?: throw IllegalStateException("no port for $peerId")
        Log.i(TAG, "connecting to $peerId @ $host:$port")
        val sock = Socket()
        // This blocks for up to CONNECT_TIMEOUT_MS and throws on failure, before anything is
        // stored.
        sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        // The socket is stored before the reader and handshake start, so send and mesh floods can
        // see it.
        sockets[peerId] = sock
        startReader(LanConn(sock), knownPeerId = peerId)   // id already known; handles inbound from them
        // Tell the acceptor who we are so they can key their map to our hw: id.
        runCatching { writeFrame(peerId, sock, TYPE_HELLO, LocalIdentity.id) }
            .onFailure { Log.w(TAG, "HELLO to $peerId failed: ${it.message}") }
        runCatching { writeFrame(peerId, sock, TYPE_VERSION, byteArrayOf(sessions.localRecordVersion().toByte())) }
            .onFailure { Log.w(TAG, "VERSION to $peerId failed: ${it.message}") }
        // Marking the key as sent first makes the KEY handler skip its reply when the peer's key
        // comes back.
        if (sessions.markKeySent(peerId)) {
            runCatching { writeFrame(peerId, sock, TYPE_KEY, sessions.localPublicKey(peerId)) }
                .onFailure { Log.w(TAG, "KEY to $peerId failed: ${it.message}") }
        }
        Log.i(TAG, "connected to $peerId")
    }

    override suspend fun send(peerId: String, bytes: ByteArray) {
        val sock = sockets[peerId] ?: throw IllegalStateException("not connected to $peerId")
        // Waits up to HANDSHAKE_TIMEOUT_MS for the key exchange to finish before sealing. A socket
        // alone is not enough to send.
        sessions.awaitReady(peerId, HANDSHAKE_TIMEOUT_MS)
        writeFrame(peerId, sock, TYPE_DATA, sessions.seal(peerId, bytes))
        Log.i(TAG, "sent\u2192$peerId")
    }

    override fun disconnect(peerId: String?) {
        // A null id drops every socket and session, while an id drops only that peer's. The reader
        // coroutines then end when their reads fail.
        if (peerId == null) { sockets.values.forEach { runCatching { it.close() } }; sockets.clear(); sessions.clearAll() }
        else { sockets.remove(peerId)?.let { runCatching { it.close() } }; sessions.clear(peerId) }
    }

    private fun nowMs() = System.currentTimeMillis()

    /**
     * Each byte becomes two lowercase hex digits, so bytes 1 and -1 give "01ff".
     */
    private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * IPv6 scope suffixes such as "%wlan0" are stripped so they compare with resolved host
     * strings. If the interfaces cannot be listed, the set is empty and no resolved host is
     * filtered out.
     */
    private fun localIps(): Set<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .toSet()
    }.getOrElse { emptySet() }

    companion object {
        private const val TAG = "LanTransport"
        /**
         * The type both advertised and browsed, so only devices running this transport find each
         * other.
         */
        private const val SERVICE_TYPE = "_welrimex._tcp."
        private const val CONNECT_TIMEOUT_MS = 6000
        private const val HANDSHAKE_TIMEOUT_MS = 10_000L
        /**
         * Frame type codes written as the first byte of every frame. Both ends must agree on these
         * values.
         */
        private const val TYPE_HELLO = 0    // payload = sender's peer id
        private const val TYPE_DATA = 1     // payload = encrypted bytes
        private const val TYPE_KEY = 2      // payload = session public key (E2E handshake)
        private const val TYPE_VERSION = 3  // payload = one byte: sender's local record version
        private const val TYPE_MESH = 4     // payload = routed mesh frame (relayed by non-recipients)
    }

}
