package com.welrimex.app.nearby

import android.content.Context
import android.util.Base64
import android.util.Log
import com.welrimex.app.nearby.crypto.PeerIdentity
import com.welrimex.app.nearby.crypto.SecureSessions
import com.welrimex.app.nearby.mesh.Mesh
import com.welrimex.app.nearby.mesh.MeshIngest
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.MessageStatus
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.nearby.model.PeerTransport
import com.welrimex.app.nearby.protocol.ChatCodec
import com.welrimex.app.nearby.protocol.ChatEvent
import com.welrimex.app.trail.PendingTrailInvite
import com.welrimex.app.trail.TrailInvite
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Process-wide owner of the discovery transports and of message routing.
 *
 * Discovery and every receive listener run in the application scope, so chats keep flowing once
 * you have left the Nearby screen. Incoming bytes are decoded ([ChatCodec]) and applied to
 * [NearbyRepository]; that repository is what the UI observes.
 */
object NearbyController {

    private const val MESH_MAX_SESSIONS = 256
    /**
     * 600 000 ms is 10 minutes of inactivity before a mesh session is evicted.
     */
    private const val MESH_SESSION_TTL_MS = 600_000L
    private const val TAG = "HushpalIdentity"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Lazily created transports. Both are process-wide so Bluetooth and Wi-Fi can run together.
    internal var ble: NearbyTransport? = null
    internal var lan: NearbyTransport? = null
    private val collectors = ArrayList<Job>()

    /** The chat currently open on screen, if any. Incoming messages there are marked read at once. */
    @Volatile private var activeThread: String? = null

    /**
     * Per link (`"$peerId#<transport>"`): hash of the channel binding our identity proof was last
     * sent for, so the proof is re-sent only when that binding changes.
     */
    internal val identityBindingSent = ConcurrentHashMap<String, Int>()

    /**
     * Per link (`"$peerId#<transport>"`): hash of the channel binding over which the peer's identity
     * proof was verified. A changed binding voids the entry.
     */
    private val identityBindingVerified = ConcurrentHashMap<String, Int>()

    /** A peer stays verified while ANY of its links still holds a verified binding. */
    private fun peerStillVerified(peerId: String): Boolean =
        identityBindingVerified.keys.any { it.startsWith("$peerId#") }

    // ---- Hush multi-hop mesh ----
    private val meshSessions = SecureSessions()

    // Last activity per mesh peer, used to age out idle sessions and cap their number.
    private val meshSessionLastActive = ConcurrentHashMap<String, Long>()
    private fun touchMeshSession(peerId: String) {
        meshSessionLastActive[peerId] = System.currentTimeMillis()
    }
    private fun evictMeshSession(peerId: String) {
        meshSessions.clear(peerId)
        meshSessionLastActive.remove(peerId)
    }
    private fun pruneMeshSessions() {
        val now = System.currentTimeMillis()
        // First evict every session idle for longer than the TTL. If more than the cap still
        // remain, evict the least recently active ones. For example, 260 live entries give an
        // overflow of 4, so the 4 oldest timestamps go. Eviction also clears the session itself,
        // not just the timestamp.
        meshSessionLastActive.entries.filter { (_, ts) -> now - ts > MESH_SESSION_TTL_MS }.map { (peerId, _) -> peerId }.forEach(::evictMeshSession)
        val overflow = meshSessionLastActive.size - MESH_MAX_SESSIONS
        if (overflow > 0) meshSessionLastActive.entries.sortedBy { it.value }.take(overflow).forEach { evictMeshSession(it.key) }
    }

    /**
     * Bring up whichever transports the user enabled in Settings and begin accepting / discovering.
     */
    fun startDiscoverable(context: Context, name: String) {
        val app = context.applicationContext
        // Make sure the local identity key exists before any transport starts.
        LocalIdentity.ensure(app)
        NearbyRepository.init(app)
        NearbyRepository.setLocalDisplayName(name)
        NearbyRepository.setDiscoverable(true)

        val mode = NearbyPrefs.radioMode(app)
        run {
            // An existing transport instance is reused. One is created only when its radio is
            // enabled in the current mode.
            val b = if (NearbyPrefs.useBluetooth(mode)) (ble ?: BleTransport(app).also { ble = it }) else null
            val l = if (NearbyPrefs.useWifi(mode)) (lan ?: LanTransport(app).also { lan = it }) else null
            b?.start(name)
            l?.start(name)
            // Collectors are launched once per discoverable session. stopDiscoverable empties this
            // list, so the next start launches them again.
            if (collectors.isEmpty()) {
                // Feed the live scan from every running transport.
                val all = listOfNotNull(l?.peers, b?.peers)
                // No combine collector is started when neither transport is enabled.
                if (all.isNotEmpty()) collectors += scope.launch {
                    combine(all) { current -> current.flatMap { it } }.collect {
                        NearbyRepository.updateDiscovered(it)
                    }
                }
                b?.let { t -> collectors += scope.launch { collectBluetoothIncoming(t) } }
                l?.let { t -> collectors += scope.launch { collectWifiIncoming(t) } }
                b?.let { t -> collectors += scope.launch { collectBluetoothMesh(t) } }
                l?.let { t -> collectors += scope.launch { collectMeshIngress(t) } }
                // Connection lifecycle: prove our identity on each new link.
                b?.let { t -> collectors += scope.launch { t.connections.collect { sendIdentityWhenReady(it, t) } } }
                l?.let { t -> collectors += scope.launch { t.connections.collect { sendIdentityWhenReady(it, t) } } }
            }
        }
        NearbyService.start(context)
    }

    /** Re-apply the radio preference: restart discovery under the new mode. */
    fun applyRadioMode(context: Context) {
        if (NearbyRepository.isDiscoverable.value) {
            val name = NearbyRepository.localDisplayName.value
            // The name is read before stopping so the restart advertises the same name.
            stopDiscoverable(context)
            startDiscoverable(context, name)
        }
    }

    /** Stop discovering and accepting. Open chats outlive this — they live in [NearbyRepository]. */
    fun stopDiscoverable(context: Context) {
        // Collectors are cancelled before the transports stop, so no listener runs against a
        // stopped transport.
        collectors.forEach { it.cancel() }
        collectors.clear()
        ble?.stop()
        lan?.stop()
        ble = null
        lan = null
        // A fresh discoverable session re-establishes links from scratch, so every per-link
        // memo must start empty.
        identityBindingSent.clear()
        identityBindingVerified.clear()
        meshSessions.clearAll()
        meshSessionLastActive.clear()
        NearbyRepository.setDiscoverable(false)
        NearbyRepository.clearLive()
        NearbyService.stop(context)
    }

    /** Clear the live scan and scan again. Does not clear chats. */
    fun rescan() {
        NearbyRepository.clearLive()
        ble?.rescan()
        lan?.rescan()
    }

    /** Open a real connection to a discovered peer before any message is sent. */
    fun connect(peerId: String) {
        val transport = transportFor(peerId) ?: return
        // Nothing to do when this transport already has a live link.
        if (transport.isConnected(peerId)) return
        val peer = NearbyRepository.peer(peerId)
            ?: Peer(peerId, "Nearby user", transport = transportKind(peerId))
        // The peer shows CONNECTING before the attempt. A thrown error removes the entry rather
        // than leaving it stuck.
        NearbyRepository.setConnection(peer.copy(state = PeerState.CONNECTING))
        scope.launch {
            try {
                connectPeer(peerId, transport)
            } catch (_: Throwable) {
                NearbyRepository.removeConnection(peerId)
            }
        }
    }

    /**
     * Send a message. Optimistic: the bubble appears immediately as SENDING; if it cannot be sent
     * it is marked FAILED.
     */
    fun send(peerId: String, text: String, replyToId: String? = null) {
        val display = NearbyRepository.localDisplayName.value
        val ev = ChatEvent.text(text, replyToId, display.ifBlank { null })
        NearbyRepository.addMessage(
            ChatMessage(
                id = ev.msgId, peerId = peerId, text = text, fromMe = true,
                timeMs = ev.ts, status = MessageStatus.SENDING, replyToId = replyToId,
            )
        )
        dispatch(peerId, ev, onSuccess = SendSentCallback(peerId, ev), onFailure = SendFailedCallback(peerId, ev))
    }

    /** Toggle a reaction locally and to the peer. */
    fun react(peerId: String, targetId: String, emoji: String, remove: Boolean) {
        NearbyRepository.applyReaction(peerId, targetId, emoji, "me", remove)
        // The local reaction stays applied whatever the send outcome.
        dispatch(peerId, ChatEvent.reaction(targetId, emoji, remove), {}, {})
    }

    /** Mark a chat as read: clears the unread badge, and ACKs each peer message to the sender. */
    fun markRead(peerId: String) {
        // markRead returns the ids that need a READ_ACK, and each is sent as a separate event.
        NearbyRepository.markRead(peerId).forEach { msgId ->
            dispatch(peerId, ChatEvent.ack(ChatEvent.Kind.READ_ACK, msgId), {}, {})
        }
    }

    /** Fire a lightweight typing indicator. */
    fun sendTyping(peerId: String): Job =
        dispatch(peerId, ChatEvent.typing(), {}, {})

    /** Mark this thread as on-screen so its traffic is read on arrival. */
    fun setActiveThread(peerId: String?) {
        activeThread = peerId
    }

    /** Tear down the link to a peer (the session stays in the list for later). */
    fun disconnect(peerId: String) {
        transportFor(peerId)?.disconnect(peerId)
        // The connection is removed even if no transport could be found to disconnect.
        NearbyRepository.removeConnection(peerId)
        // The link is gone, so the next one must re-prove identity from scratch.
        identityBindingSent.keys.removeAll { it.startsWith("$peerId#") }
        // A re-pairing peer must be re-verified before we trust it again.
        identityBindingVerified.keys.removeAll { it.startsWith("$peerId#") }
        // ...and it must stop showing "verified" while nobody is connected.
        NearbyRepository.clearVerifiedIdentity(peerId)
    }

    /** Save a peer to the Hushpal list (the peer may be offline right now). */
    fun saveHushpal(peerId: String) {
        val peer = NearbyRepository.peer(peerId)
        // Name order: live peer, then saved Hushpal, then a fixed label.
        val displayName = peer?.name ?: NearbyRepository.hushpal(peerId)?.name ?: "Hushpal"
        NearbyRepository.saveHushpal(peerId, displayName)
    }

    fun removeHushpal(peerId: String) = NearbyRepository.removeHushpal(peerId)
    fun renameHushpal(peerId: String, name: String) = NearbyRepository.renameHushpal(peerId, name)
    fun markHushpalVerified(peerId: String) = NearbyRepository.markHushpalVerified(peerId)
    fun repinHushpal(peerId: String) = NearbyRepository.repinHushpal(peerId)

    /**
     * Send a Trail invite code to a peer over the live transport (Bluetooth/LAN). Returns true on
     * success, false if the send failed or no transport can reach the peer.
     */
    suspend fun sendTrailInvite(peerId: String, code: String, groupName: String): Boolean {
        val transport = transportFor(peerId) ?: return false
        return runCatching {
            transport.send(peerId, ChatCodec.encode(ChatEvent.trailInvite(code, groupName)))
        }.onFailure { Log.w(TAG, "sendTrailInvite to $peerId failed: ${it.message}") }.isSuccess
    }

    // -----------------------------
    // Inbound
    // -----------------------------

    internal fun onBytes(peerId: String, bytes: ByteArray, transport: PeerTransport, viaMesh: Boolean = false) {
        val bindingKey = bindingKey(peerId, transport, viaMesh)
        // Arrays.hashCode depends on the binding's contents, so an equal binding in a new array
        // still matches the stored hash.
        val currentBinding = bindingFor(peerId, transport, viaMesh)?.let { Arrays.hashCode(it) }
        // If the binding over which we verified this peer has changed, that proof is void.
        if (identityBindingVerified[bindingKey] != null && currentBinding != null && identityBindingVerified[bindingKey] != currentBinding) {
            identityBindingVerified.remove(bindingKey)
            // Only clear the visible trust marker once NO link of this peer is still verified.
            if (!peerStillVerified(peerId)) NearbyRepository.clearVerifiedIdentity(peerId)
        }
        // This runs on every inbound frame, so a link whose binding only appeared after it
        // connected still gets our proof. It sends nothing while the binding is unchanged.
        maybeSendIdentity(peerId, transport, viaMesh)
        val ev = ChatCodec.decodeOrLegacyText(bytes)
        when (ev.kind) {
            ChatEvent.Kind.TEXT -> {
                ensureConnection(peerId, transport, ev.name)
                NearbyRepository.addMessage(
                    ChatMessage(
                        id = ev.msgId, peerId = peerId, text = ev.text ?: "", fromMe = false,
                        timeMs = ev.ts, status = MessageStatus.SENT, replyToId = ev.replyToId,
                        viaMesh = viaMesh,
                    )
                )
                // A message arriving means the peer has stopped typing.
                NearbyRepository.setTyping(peerId, 0L)
                // Delivery ACK back to the sender.
                dispatch(peerId, ChatEvent.ack(ChatEvent.Kind.DELIVERY_ACK, ev.msgId), {}, {})
                // The thread is open on screen: the message is read on arrival.
                if (activeThread == peerId) {
                    // This runs after addMessage so the new message is included in the read state.
                    NearbyRepository.markRead(peerId)
                    dispatch(peerId, ChatEvent.ack(ChatEvent.Kind.READ_ACK, ev.msgId), {}, {})
                }
            }
            ChatEvent.Kind.DELIVERY_ACK -> {
                // An ACK without a target id is ignored.
                val target = ev.targetId ?: return
                NearbyRepository.markDelivered(peerId, target, ev.ts)
            }
            ChatEvent.Kind.READ_ACK -> {
                val target = ev.targetId ?: return
                NearbyRepository.markReadReceipt(peerId, target, ev.ts)
            }
            ChatEvent.Kind.REACTION -> {
                val target = ev.targetId ?: return
                val emoji = ev.emoji ?: return
                NearbyRepository.applyReaction(peerId, target, emoji, "peer", ev.remove)
            }
            ChatEvent.Kind.TYPING -> NearbyRepository.setTyping(peerId, ev.ts)
            ChatEvent.Kind.PROFILE -> {
                // Verify the claimed identity key against the channel binding of this link.
                ev.idPub?.let { verifyIdentity(peerId, ev, transport, viaMesh) }
                ev.name?.let { NearbyRepository.renamePeer(peerId, it) }
                // Trail invite: hand it to the Trail handler.
                ev.trailCode?.let { code ->
                    val from = NearbyRepository.peer(peerId)?.name?.takeIf { it.isNotBlank() } ?: "Nearby contact"
                    PendingTrailInvite.set(
                        TrailInvite(from, code, ev.trailLabel.orEmpty())
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Any kind other than WIFI maps to the Bluetooth transport.
     */
    internal fun transportInstance(kind: PeerTransport): NearbyTransport? =
        if (kind == PeerTransport.WIFI) lan else ble

    /** The channel binding of this link: the mesh session's when relayed, else the live transport's. */
    private fun bindingFor(peerId: String, transport: PeerTransport, viaMesh: Boolean): ByteArray? =
        if (viaMesh) meshSessions.channelBinding(peerId)
        else transportInstance(transport)?.channelBinding(peerId)

    /**
     * These are per-link keys, for example "hw:0a1b2c3d#MESH" or "hw:0a1b2c3d#BLUETOOTH".
     * peerStillVerified and disconnect match them by the "$peerId#" prefix.
     */
    private fun bindingKey(peerId: String, transport: PeerTransport, viaMesh: Boolean): String =
        "$peerId#" + (if (viaMesh) "MESH" else transport.name)

    /**
     * Prove our Hushpal identity over the current link by signing its channel binding
     * (idempotent per link and binding).
     *
     * Returns false when the link has no channel binding yet, true otherwise.
     */
    internal fun maybeSendIdentity(peerId: String, transport: PeerTransport, viaMesh: Boolean): Boolean {
        val binding = bindingFor(peerId, transport, viaMesh) ?: return false
        val idPub = LocalIdentity.identityPublicKey
        if (idPub.isEmpty()) {
            Log.w(TAG, "no local identity key \u2014 cannot prove identity to $peerId")
            // This returns true, not false: only a missing binding reports false.
            return true
        }
        val boundTo = Arrays.hashCode(binding)
        val key = bindingKey(peerId, transport, viaMesh)
        // The hash is stored before the proof is sent, so a second caller with the same binding
        // returns early instead of sending a duplicate. Every rollback below uses remove(key,
        // boundTo), which only drops the entry if it still holds this hash; a newer binding
        // recorded in the meantime is kept.
        val prev = identityBindingSent.put(key, boundTo)
        if (prev != null && prev == boundTo) return true // already proven on this link
        val sig = LocalIdentity.signIdentity(binding) ?: run {
            Log.w(TAG, "signIdentity null (no private key) for $peerId")
            // Forget the attempt so the binding can be proven later.
            identityBindingSent.remove(key, boundTo)
            return true
        }
        val payload = ChatCodec.encode(
            ChatEvent.identity(
                Base64.encodeToString(idPub, Base64.NO_WRAP),
                Base64.encodeToString(sig, Base64.NO_WRAP),
            )
        )
        // Sent off the caller's thread; a failed send forgets the attempt so it is retried.
        scope.launch {
            if (viaMesh) {
                // A failed mesh send forgets the attempt, the same as a failed direct send.
                sendViaMesh(peerId, payload, {}, { identityBindingSent.remove(key, boundTo) })
            } else {
                val t = transportInstance(transport)
                // A missing transport counts as a failed send, so the memo is rolled back.
                val sent = t != null && runCatching { t.send(peerId, payload) }.isSuccess
                if (!sent) identityBindingSent.remove(key, boundTo)
            }
        }
        return true
    }

    /** Drive [maybeSendIdentity] for [peerId] on the link of [t]. */
    internal fun sendIdentityWhenReady(peerId: String, t: NearbyTransport) {
        scope.launch {
            // The kind is chosen by reference: only the current lan instance maps to WIFI.
            val kind = if (t === lan) PeerTransport.WIFI else PeerTransport.BLUETOOTH
            maybeSendIdentity(peerId, kind, false)
        }
    }

    /**
     * Verify a peer's claimed identity (idPub+idSig) against the channel binding of the link the
     * proof arrived over, and record the result.
     */
    private fun verifyIdentity(peerId: String, ev: ChatEvent, transport: PeerTransport, viaMesh: Boolean) {
        val binding = bindingFor(peerId, transport, viaMesh)
        if (binding == null) { Log.w(TAG, "verify: no binding for $peerId"); return }
        val idPub = ev.idPub ?: return
        // A malformed base64 key or signature is dropped without logging.
        val pub = runCatching { Base64.decode(idPub, Base64.NO_WRAP) }.getOrNull() ?: return
        val sig = ev.idSig?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() } ?: return
        // Only the link the proof arrived on is recorded. Other links of the same peer keep their
        // own entries.
        if (PeerIdentity.verify(pub, sig, binding)) {
            identityBindingVerified[bindingKey(peerId, transport, viaMesh)] = Arrays.hashCode(binding)
            NearbyRepository.setVerifiedIdentity(peerId, idPub)
            Log.d(TAG, "verified identity of $peerId (mesh=$viaMesh)")
        } else {
            Log.w(TAG, "identity verify FAILED for $peerId (binding mismatch or bad sig)")
        }
    }

    private fun ensureConnection(peerId: String, transport: PeerTransport, name: String?) {
        val existing = NearbyRepository.peer(peerId)
        // A non-blank name from the event wins, then the stored name, then a transport-based
        // label.
        val resolvedName = name?.takeIf { it.isNotBlank() }
            ?: existing?.name
            ?: if (transport == PeerTransport.WIFI) "Wi-Fi user" else "Nearby user"
        NearbyRepository.setConnection(
            Peer(peerId, resolvedName, state = PeerState.CONNECTED, transport = transport)
        )
    }

    // -----------------------------
    // Outbound
    // -----------------------------

    private fun dispatch(
        peerId: String,
        ev: ChatEvent,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ): Job = scope.launch {
        val bytes = ChatCodec.encode(ev)
        val t = transportFor(peerId)
        // Bytes go over the direct link only when it is live. A transport that can merely reach
        // the peer falls through to the mesh.
        if (t != null && t.isConnected(peerId)) {
            val ok = runCatching { t.send(peerId, bytes) }.isSuccess
            // Exactly one callback runs per direct send.
            if (ok) onSuccess() else onFailure()
        } else {
            // Not connected directly: relay over the mesh.
            sendViaMesh(peerId, bytes, onSuccess, onFailure)
        }
    }

    // -----------------------------
    // Hush multi-hop mesh
    // -----------------------------

    /**
     * A mesh frame addressed to me arrived from [transport]. Key frames feed the peer's mesh
     * session; a DATA frame decrypts and re-enters the normal chat ingestion as if it came from
     * the peer over that transport.
     */
    internal fun onMeshIngress(m: MeshIngest, transport: PeerTransport) {
        // The mesh sender id is "hw:" plus lowercase hex of srcId. A 4-byte srcId gives the 8 hex
        // digits that idBytes decodes back, for example "hw:0a1b2c3d".
        val senderId = "hw:" + m.srcId.toHexLower()
        // Pruning runs before the sender is touched, so the sender's fresh timestamp keeps it
        // alive through this round.
        pruneMeshSessions(); touchMeshSession(senderId)
        when (m.innerType) {
            // DATA
            Mesh.INNER_DATA -> meshSessions.open(senderId, m.inner)?.also {
                Log.i(TAG, "mesh DATA delivered from $senderId (viaMesh)")
                onBytes(senderId, it, transport, viaMesh = true)
            }
            // Peer key
            Mesh.INNER_KEY -> if (meshSessions.onPeerKey(senderId, m.inner)) {
                // Answer with our own handshake once per peer.
                if (meshSessions.markKeySent(senderId)) floodMeshHandshake(senderId)
                // Identity goes out only once the session is ready, because bindingFor needs the
                // mesh session's channel binding.
                if (meshSessions.isReady(senderId)) maybeSendIdentity(senderId, transport, viaMesh = true)
            }
            // Peer record version
            Mesh.INNER_VERSION -> if (m.inner.isNotEmpty()) meshSessions.setPeerVersion(senderId, m.inner[0].toInt() and 0xFF)
        }
    }

    /**
     * Send [eventBytes] to [peerId] over the MESH (no live direct connection). Initiates the
     * per-peer session handshake if needed (waiting briefly for the peer's key), then seals and
     * floods. [ok]/[onErr] reflect whether the send was accepted locally, NOT delivery end-to-end.
     */
    internal suspend fun sendViaMesh(peerId: String, eventBytes: ByteArray, ok: () -> Unit, onErr: () -> Unit) {
        // A peer id that is not a valid "hw:" id fails at once, without any flooding.
        val dst = idBytes(peerId) ?: return onErr()
        // Neighbour and session state, logged to diagnose undelivered mesh sends.
        val bleN = ble?.hasMeshNeighbours(); val lanN = lan?.hasMeshNeighbours()
        val ready = meshSessions.isReady(peerId)
        Log.i(TAG, "mesh ORIGINATE to $peerId (bleN=$bleN lanN=$lanN ready=$ready)")
        pruneMeshSessions(); touchMeshSession(peerId)
        // The handshake is flooded at most once per peer, as gated by markKeySent. The send then
        // waits up to 12 000 ms for the peer's key, and a timeout reports failure.
        if (!meshSessions.isReady(peerId)) {
            if (meshSessions.markKeySent(peerId)) floodMeshHandshake(peerId)
            // Wait for the peer's key before sealing.
            val resolved = runCatching { meshSessions.awaitReady(peerId, Mesh.HANDSHAKE_TIMEOUT_MS) }
            if (resolved.isFailure) return onErr()
        }
        runCatching { meshSessions.seal(peerId, eventBytes) }
            .onSuccess { mailboxCt -> floodAll(Mesh.router.wrap(dst, Mesh.INNER_DATA, mailboxCt)); ok() }
            .onFailure { onErr() }
    }

    /** Flood our record version and our public key for [peerId] across the mesh. */
    private fun floodMeshHandshake(peerId: String) {
        val dst = idBytes(peerId) ?: return
        // The record version (type 3) is flooded before the public key (type 2). The version is
        // truncated to a single byte.
        floodAll(Mesh.router.wrap(dst, Mesh.INNER_VERSION, byteArrayOf(meshSessions.localRecordVersion().toByte())))
        floodAll(Mesh.router.wrap(dst, Mesh.INNER_KEY, meshSessions.localPublicKey(peerId)))
    }

    private fun floodAll(frame: ByteArray) {
        // A transport without mesh neighbours is skipped. With none on either transport, the frame
        // goes nowhere.
        ble?.takeIf { it.hasMeshNeighbours() }?.floodMesh(frame)
        lan?.takeIf { it.hasMeshNeighbours() }?.floodMesh(frame)
    }

    /** Decode a `hw:` peer id (8 hex digits) into its 4 bytes, or null if malformed. */
    private fun idBytes(peerId: String): ByteArray? {
        val hex = peerId.removePrefix("hw:")
        if (hex.length != 8) return null
        // digitToInt throws on a non-hex character, and runCatching turns that into null. For
        // example, "hw:0a1b2c3d" becomes [0x0a, 0x1b, 0x2c, 0x3d].
        return runCatching { ByteArray(4) { i -> ((hex[2 * i].digitToInt(16) shl 4) or hex[2 * i + 1].digitToInt(16)).toByte() } }.getOrNull()
    }
    /**
     * "%02x" prints a negative Byte as its unsigned value, so every byte gives exactly two digits.
     */
    private fun ByteArray.toHexLower(): String = joinToString("") { "%02x".format(it) }

    internal fun transportFor(peerId: String): NearbyTransport? {
        val b = ble; val l = lan
        // Prefer a live connection (Wi-Fi first), then whichever transport can reach the peer.
        return when {
            // A connected transport wins over one that can only reach the peer. At each level
            // Wi-Fi is checked before Bluetooth.
            l?.isConnected(peerId) == true -> l
            b?.isConnected(peerId) == true -> b
            l?.canReach(peerId) == true -> l
            b?.canReach(peerId) == true -> b
            else -> null
        }
    }

    /** Transport label for a peer: Wi-Fi when LAN is connected to or can reach it, else Bluetooth. */
    private fun transportKind(peerId: String): PeerTransport {
        val l = lan
        return if (l != null && (l.isConnected(peerId) || l.canReach(peerId))) PeerTransport.WIFI
        else PeerTransport.BLUETOOTH
    }
}
