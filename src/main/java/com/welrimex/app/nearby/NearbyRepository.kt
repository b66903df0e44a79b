/*
 * Holds nearby-chat state as StateFlows: discovered peers, session connections, per-peer message
 * lists, read times, typing signals, conversation flags, saved Hushpals and the identities peers
 * present this session. Every mutator swaps in a new copy of a flow's value, and `conversations`
 * is recomputed whenever messages, connections, read times or flags change. init() stores the app
 * context, loads the encrypted file on a background coroutine, then writes a debounced snapshot
 * through SecureStore each time messages, flags or Hushpals change. wipe() empties all state and
 * deletes the file, while clearLive() drops only discovery, connections and identities.
 */
package com.welrimex.app.nearby

import android.content.Context
import com.welrimex.app.nearby.crypto.SecureStore
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.Conversation
import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.nearby.model.MessageStatus
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.nearby.model.PeerTransport
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Nearby transport hub. In-memory chat store, encrypted on disk, cleared by wipe().
 */
object NearbyRepository {

    /**
     * SupervisorJob stops one failed coroutine from cancelling the scope, and Default keeps
     * loading, the derived flows and file writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // --- nearby discovery (what is broadcast near you right now) ---
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()

    // peerId -> Peer for everyone we have a session with (sending address book)
    private val _connections = MutableStateFlow<Map<String, Peer>>(emptyMap())
    /**
     * Besides live sessions, load() seeds this map with a DISCOVERED entry for every stored peer,
     * so names show again after a restart.
     */
    val connections: StateFlow<Map<String, Peer>> = _connections.asStateFlow()

    // peerId -> ordered message list
    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    /**
     * Lists keep insertion order from addMessage, but conversations picks the newest message by
     * timeMs, not by position.
     */
    val messages: StateFlow<Map<String, List<ChatMessage>>> = _messages.asStateFlow()

    private val _localName = MutableStateFlow("")
    val localDisplayName: StateFlow<String> = _localName.asStateFlow()

    private val _discoverable = MutableStateFlow(false)
    val isDiscoverable: StateFlow<Boolean> = _discoverable.asStateFlow()

    // peerId -> time the conversation was last marked read (drives unread)
    private val _lastReadTs = MutableStateFlow<Map<String, Long>>(emptyMap())

    // peerId -> timeMs of the newest "typing" signal received
    private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())

    // Nearby Hushpals (friends), keyed by the shared conversation/peer id
    private val _savedHushpals = MutableStateFlow<Map<String, Hushpal>>(emptyMap())
    val savedHushpals: StateFlow<Map<String, Hushpal>> = _savedHushpals.asStateFlow()

    // peerId -> the idPub this peer presented in the CURRENT session (cleared by clearLive)
    private val _verifiedIdentities = MutableStateFlow<Map<String, String>>(emptyMap())
    val verifiedIdentities: StateFlow<Map<String, String>> = _verifiedIdentities.asStateFlow()

    // peerIds whose presented identity differs from the saved Hushpal's idPub
    private val _identityChanged = MutableStateFlow<Set<String>>(emptySet())
    val identityChanged: StateFlow<Set<String>> = _identityChanged.asStateFlow()

    /**
     * Archived, pinned and muted are written to disk by persist(); forced-unread is held only in
     * memory.
     */
    private val _archived = MutableStateFlow<Set<String>>(emptySet())
    private val _pinned = MutableStateFlow<Set<String>>(emptySet())
    private val _muted = MutableStateFlow<Set<String>>(emptySet())
    private val _forcedUnread = MutableStateFlow<Set<String>>(emptySet())

    // peerId -> timeMs of the newest typing signal received
    val typing: StateFlow<Map<String, Long>> = _typing.asStateFlow()

    /**
     * Folds the four flag sets into one value, so conversations needs only four combine sources.
     */
    private val _flags = combine(_archived, _pinned, _muted, _forcedUnread) { a, p, m, f ->
        Flags(a, p, m, f)
    }

    /** Derived conversation list = union of sessions and stored messages. */
    val conversations: StateFlow<List<Conversation>> =
        combine(_messages, _connections, _lastReadTs, _flags) { msgs, conns, read, flags ->
            (msgs.keys + conns.keys).map { peerId ->
                val list = msgs[peerId].orEmpty()
                // Taking the largest timeMs means a message that arrives out of order still shows
                // as the newest.
                val last = list.maxByOrNull { it.timeMs }
                val lastRead = read[peerId] ?: 0L
                // Counts incoming messages newer than the last read time; with no read time (0L)
                // every incoming message counts. Example: read at 1000, incoming at 900, 1100 and
                // 1200 gives 2.
                val un = list.count { !it.fromMe && it.timeMs > lastRead }
                val peer = conns[peerId]
                // Peers without a session fall back to "Nearby user", a transport guessed from the
                // "lan:" prefix and DISCOVERED. A forced-unread peer shows at least 1 (0 becomes
                // 1, 3 stays 3). Sorting puts pinned first, then newest lastTs, so empty threads
                // (lastTs 0) sink within their group.
                Conversation(
                    peerId = peerId,
                    name = peer?.name ?: "Nearby user",
                    transport = peer?.transport
                        ?: if (peerId.startsWith("lan:")) PeerTransport.WIFI else PeerTransport.BLUETOOTH,
                    state = peer?.state ?: PeerState.DISCOVERED,
                    lastMessage = last,
                    lastTs = last?.timeMs ?: 0L,
                    unread = if (peerId in flags.forced) maxOf(un, 1) else un,
                    archived = peerId in flags.archived,
                    pinned = peerId in flags.pinned,
                    muted = peerId in flags.muted,
                )
            }.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.lastTs })
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Merge discovery, preserving connection state of peers we already know. */
    fun updateDiscovered(list: List<Peer>) {
        val known = _connections.value
        // A peer that already has a session keeps that session's state; all other fields come from
        // the new scan. Peers missing from the scan leave _peers but stay in _connections.
        _peers.value = list.map { p -> known[p.id]?.let { p.copy(state = it.state) } ?: p }
    }

    /** Register/update a peer session (address book). */
    fun setConnection(peer: Peer) {
        // Copying the map matters: MutableStateFlow skips values equal to the current one, so
        // mutating the same map in place would not be seen. put replaces any earlier entry with
        // the same id.
        _connections.value = _connections.value.toMutableMap().apply { put(peer.id, peer) }
        // Only mirrors the state onto a peer already in the discovery list; it never adds one.
        _peers.value = _peers.value.map { if (it.id == peer.id) it.copy(state = peer.state) else it }
    }

    fun setConnectionState(peerId: String, state: PeerState) {
        // An unknown peer is created with its id used as its name too.
        val existing = _connections.value[peerId]
        if (existing != null) setConnection(existing.copy(state = state))
        else setConnection(Peer(peerId, peerId, state = state))
    }

    fun removeConnection(peerId: String) {
        // Messages are kept, so the peer stays in conversations through the message keys; its
        // discovery entry returns to DISCOVERED.
        _connections.value = _connections.value.toMutableMap().apply { remove(peerId) }
        _peers.value = _peers.value.map {
            if (it.id == peerId) it.copy(state = PeerState.DISCOVERED) else it
        }
    }

    /**
     * The session entry wins over the discovery entry when both exist.
     */
    fun peer(peerId: String): Peer? =
        _connections.value[peerId] ?: _peers.value.firstOrNull { it.id == peerId }

    /** Updates the display name of a known connection. */
    fun renamePeer(peerId: String, name: String) {
        // Does nothing for a peer with no session; Hushpal names are changed separately by
        // renameHushpal.
        val existing = _connections.value[peerId] ?: return
        setConnection(existing.copy(name = name))
    }

    fun addMessage(m: ChatMessage) {
        val current = _messages.value.toMutableMap()
        val list = current[m.peerId].orEmpty()
        // A message whose id is already in this peer's thread is ignored, so a resent copy never
        // shows twice.
        if (list.any { it.id == m.id }) return
        current[m.peerId] = list + m
        _messages.value = current
    }

    fun updateMessageStatus(peerId: String, messageId: String, status: MessageStatus) =
        updateMsg(peerId, messageId) { it.copy(status = status) }

    /**
     * Once readAt is set, a late delivery receipt leaves the message untouched rather than
     * overwriting the read data.
     */
    fun markDelivered(peerId: String, messageId: String, ts: Long) = updateMsg(peerId, messageId) {
        if (it.readAt != null) it else it.copy(status = MessageStatus.DELIVERED, deliveredAt = ts)
    }

    /**
     * Keeps an earlier deliveredAt if there is one, else uses the read time; the status stays
     * DELIVERED and readAt marks the read.
     */
    fun markReadReceipt(peerId: String, messageId: String, ts: Long) = updateMsg(peerId, messageId) {
        it.copy(status = MessageStatus.DELIVERED, deliveredAt = it.deliveredAt ?: ts, readAt = ts)
    }

    fun applyReaction(peerId: String, messageId: String, emoji: String, who: String, remove: Boolean) =
        updateMsg(peerId, messageId) { m ->
            val map = m.reactions.toMutableMap()
            // Each emoji maps to the set of who reacted, so adding the same reactor twice changes
            // nothing.
            val set = map[emoji].orEmpty().toMutableSet()
            if (remove) set.remove(who) else set.add(who)
            // Removing the last reactor drops the emoji key, so empty sets are never stored or
            // written by msgToJson.
            if (set.isEmpty()) map.remove(emoji) else map[emoji] = set
            m.copy(reactions = map)
        }

    fun deleteMessage(peerId: String, messageId: String) {
        val map = _messages.value.toMutableMap()
        // Unknown peer: nothing happens. An unknown message id yields an equal map, which the
        // StateFlow does not emit.
        val list = map[peerId] ?: return
        map[peerId] = list.filterNot { it.id == messageId }
        _messages.value = map
    }

    /**
     * Shared by the status, receipt and reaction updates; no thread means no change, and the
     * transform runs on each message with the matching id.
     */
    private fun updateMsg(peerId: String, messageId: String, transform: (ChatMessage) -> ChatMessage) {
        val map = _messages.value.toMutableMap()
        val list = map[peerId] ?: return
        map[peerId] = list.map { if (it.id == messageId) transform(it) else it }
        _messages.value = map
    }

    /** Mark a conversation read; returns message ids now ready to ACK as READ. */
    fun markRead(peerId: String): List<String> {
        val list = _messages.value[peerId].orEmpty()
        val last = _lastReadTs.value[peerId] ?: 0L
        // Ids are collected against the old read time before it moves to now, so a message is
        // returned only once across calls.
        val ids = list.filter { !it.fromMe && it.timeMs > last }.map { it.id }
        // Clearing the forced flag lets the unread count fall back to its computed value.
        _forcedUnread.value = _forcedUnread.value - peerId
        val now = System.currentTimeMillis()
        _lastReadTs.value = _lastReadTs.value + (peerId to now)
        return ids
    }

    /**
     * Stays forced until markRead or clearThread removes it, whatever the real count is.
     */
    fun markUnread(peerId: String) { _forcedUnread.value = _forcedUnread.value + peerId }
    fun pin(peerId: String) { _pinned.value = _pinned.value + peerId }
    fun unpin(peerId: String) { _pinned.value = _pinned.value - peerId }
    fun mute(peerId: String) { _muted.value = _muted.value + peerId }
    fun unmute(peerId: String) { _muted.value = _muted.value - peerId }

    /**
     * Returns 0L for a peer never marked read, the same default conversations uses.
     */
    fun lastReadTs(peerId: String): Long = _lastReadTs.value[peerId] ?: 0L

    /**
     * Only the newest timestamp per peer is kept; entries are overwritten here, and only wipe()
     * clears them.
     */
    fun setTyping(peerId: String, ts: Long) { _typing.value = _typing.value + (peerId to ts) }

    fun archive(peerId: String) { _archived.value = _archived.value + peerId }
    fun unarchive(peerId: String) { _archived.value = _archived.value - peerId }

    /**
     * Removes the thread and every per-peer flag and read time, then the session, so the peer
     * leaves conversations entirely. Saved Hushpals and session identities are left as they are.
     */
    fun clearThread(peerId: String) {
        val msgs = _messages.value.toMutableMap().apply { remove(peerId) }
        _messages.value = msgs
        _archived.value = _archived.value - peerId
        _pinned.value = _pinned.value - peerId
        _muted.value = _muted.value - peerId
        _forcedUnread.value = _forcedUnread.value - peerId
        _lastReadTs.value = _lastReadTs.value - peerId
        removeConnection(peerId)
    }

    fun setLocalDisplayName(name: String) { _localName.value = name }
    fun setDiscoverable(on: Boolean) { _discoverable.value = on }

    /** Clear live discovery/connections and session identities; keeps stored messages. */
    fun clearLive() {
        // Stored messages stay, so their conversations remain but show "Nearby user" until a new
        // setConnection supplies the name.
        _peers.value = emptyList()
        _connections.value = emptyMap()
        clearAllVerified()
    }

    /** Remember the idPub a peer presented this session (for Hushpal save / change detection). */
    fun setVerifiedIdentity(peerId: String, idPub: String) {
        // The key is recorded for every peer, Hushpal or not; the checks below only run for a
        // saved Hushpal.
        _verifiedIdentities.value = _verifiedIdentities.value + (peerId to idPub)
        val saved = _savedHushpals.value[peerId] ?: return
        when {
            // No stored key yet: the first one presented is pinned and no change is flagged.
            saved.idPub == null -> {
                _savedHushpals.value = _savedHushpals.value + (peerId to saved.copy(idPub = idPub))
                _identityChanged.value = _identityChanged.value - peerId
            }
            // A different key is only flagged; the stored key stays until repinHushpal.
            saved.idPub != idPub -> _identityChanged.value = _identityChanged.value + peerId
            else -> _identityChanged.value = _identityChanged.value - peerId
        }
    }

    fun clearVerifiedIdentity(peerId: String) {
        _verifiedIdentities.value = _verifiedIdentities.value - peerId
        _identityChanged.value = _identityChanged.value - peerId
    }

    /**
     * Called by clearLive, so session identities and change flags never outlive a session reset.
     */
    fun clearAllVerified() {
        _verifiedIdentities.value = emptyMap()
        _identityChanged.value = emptySet()
    }

    fun isHushpal(peerId: String): Boolean = peerId in _savedHushpals.value
    fun hushpal(peerId: String): Hushpal? = _savedHushpals.value[peerId]

    /** Save a Hushpal with the currently verified identity, falling back to the saved idPub. */
    fun saveHushpal(peerId: String, name: String) {
        val existing = _savedHushpals.value[peerId]
        // Prefers this session's presented key and falls back to the stored one; both missing
        // gives null.
        val idPub = _verifiedIdentities.value[peerId] ?: existing?.idPub
        // A blank name keeps the existing name or "Hushpal"; the result is cut to 40 characters.
        val nm = name.ifBlank { existing?.name ?: "Hushpal" }.take(40)
        val h = Hushpal(
            peerId = peerId,
            name = nm,
            idPub = idPub,
            savedAt = existing?.savedAt ?: System.currentTimeMillis(),
            notes = existing?.notes ?: "",
            manuallyVerified = existing?.manuallyVerified ?: false,
        )
        // savedAt, notes and manuallyVerified carry over from an existing entry, and saving clears
        // the change flag.
        _savedHushpals.value = _savedHushpals.value + (peerId to h)
        _identityChanged.value = _identityChanged.value - peerId
    }

    fun removeHushpal(peerId: String) {
        _savedHushpals.value = _savedHushpals.value - peerId
        _identityChanged.value = _identityChanged.value - peerId
    }

    fun renameHushpal(peerId: String, name: String) {
        val h = _savedHushpals.value[peerId] ?: return
        // Truncates before the blank check, so 50 spaces become 40 spaces, count as blank and keep
        // the old name.
        _savedHushpals.value = _savedHushpals.value + (peerId to h.copy(name = name.take(40).ifBlank { h.name }))
    }

    /** Mark a saved Hushpal as manually verified; requires a known idPub. */
    fun markHushpalVerified(peerId: String) {
        val h = _savedHushpals.value[peerId] ?: return
        // With no stored key there is nothing verified against, so the flag is not set.
        if (h.idPub == null) return
        _savedHushpals.value = _savedHushpals.value + (peerId to h.copy(manuallyVerified = true))
    }

    /** Trust the currently presented idPub, reset manual verification and clear the change flag. */
    fun repinHushpal(peerId: String) {
        val h = _savedHushpals.value[peerId] ?: return
        // Needs a key presented this session; without one nothing changes.
        val new = _verifiedIdentities.value[peerId] ?: return
        _savedHushpals.value = _savedHushpals.value + (peerId to h.copy(idPub = new, manuallyVerified = false))
        _identityChanged.value = _identityChanged.value - peerId
    }

    // ---- encrypted persistence ----
    private const val FILE = "nearby_chats.json"
    /**
     * Set once by init(); load() and persist() do nothing while it is null.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var loaded = false
    // Bumped by wipe(); a deferred persist from before the wipe must not recreate the file.
    @Volatile private var wipeGen = 0
    // File IO is serialized (wipe deletes while the debounced persist writes -> lost update).
    private val ioLock = Any()
    // Set when on-disk data was still plaintext; init() re-writes it encrypted right after load().
    @Volatile private var migratedFromPlaintext = false

    fun init(context: Context) {
        if (loaded) return
        // The check is repeated inside the lock so two racing calls cannot both start a loader;
        // loaded is set before loading begins.
        synchronized(this) {
            if (loaded) return
            appCtx = context.applicationContext
            loaded = true
        }
        scope.launch {
            // load() finishes before the collector starts, so the first debounced persist writes
            // the loaded data rather than the initial empty maps. A stored file that can't be read
            // is left as it is: nothing is written over it this session.
            if (!load()) return@launch
            // A plaintext store must not survive sitting on disk.
            if (migratedFromPlaintext) persist()
            // The combined value is discarded and only triggers a write; combine emits once at
            // start, so the first write follows load, and 800 ms debounce folds a burst of changes
            // into one write. _connections is not a trigger, so names are written only with
            // another change.
            combine(_messages, _archived, _pinned, _muted, _savedHushpals) { _, _, _, _, _ -> }
                .debounce(800)
                .collect { persist() }
        }
    }

    private fun load(): Boolean {
        // No context or no file counts as success, so persistence still starts.
        val ctx = appCtx ?: return true
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return true
        return runCatching {
            val raw = f.readBytes()
            // Decrypt; if that fails the file is read as legacy plaintext.
            val txt = runCatching {
                // Any decrypt failure falls back to reading the bytes as plaintext. If that text
                // is not valid JSON, the outer runCatching catches the error, in-memory state
                // stays empty and load() returns false.
                SecureStore.decrypt(ctx, raw).toString(Charsets.UTF_8)
            }.getOrElse {
                migratedFromPlaintext = true
                raw.toString(Charsets.UTF_8)
            }
            val obj = org.json.JSONObject(txt)
            // A file without "peers" returns success early, leaving memory empty and skipping the
            // "saved" section too.
            val peersObj = obj.optJSONObject("peers") ?: return@runCatching
            val msgMap = HashMap<String, List<ChatMessage>>()
            val connMap = HashMap<String, Peer>()
            val arch = HashSet<String>(); val pin = HashSet<String>(); val mut = HashSet<String>()
            peersObj.keys().forEach { peerId ->
                val pj = peersObj.getJSONObject(peerId)
                if (pj.optBoolean("archived")) arch += peerId
                if (pj.optBoolean("pinned")) pin += peerId
                if (pj.optBoolean("muted")) mut += peerId
                // Each stored peer gets a DISCOVERED entry named from the file or "Nearby user",
                // with the same "lan:" transport rule conversations uses.
                connMap[peerId] = Peer(peerId, pj.optString("name").ifBlank { "Nearby user" },
                    state = PeerState.DISCOVERED,
                    transport = if (peerId.startsWith("lan:")) PeerTransport.WIFI else PeerTransport.BLUETOOTH)
                val arr = pj.optJSONArray("msgs") ?: org.json.JSONArray()
                // A malformed message throws here, before any flow is assigned, so nothing from
                // the file is applied and load() returns false.
                msgMap[peerId] = (0 until arr.length()).map { jsonToMsg(arr.getJSONObject(it), peerId) }
            }
            _messages.value = msgMap
            _connections.value = connMap
            _archived.value = arch; _pinned.value = pin; _muted.value = mut
            obj.optJSONObject("saved")?.let { sj ->
                val map = HashMap<String, Hushpal>()
                sj.keys().forEach { k ->
                    val o = sj.getJSONObject(k)
                    map[k] = Hushpal(
                        peerId = k,
                        name = o.optString("name").ifBlank { "Hushpal" },
                        idPub = if (o.has("idPub") && !o.isNull("idPub")) o.optString("idPub") else null,
                        savedAt = o.optLong("savedAt"),
                        notes = o.optString("notes"),
                        manuallyVerified = o.optBoolean("verified"),
                    )
                }
                _savedHushpals.value = map
            }
        }.isSuccess
    }

    private fun persist() {
        val ctx = appCtx ?: return
        // The generation is read before building the snapshot and compared under the lock at write
        // time.
        val gen = wipeGen
        runCatching {
            val peersJson = org.json.JSONObject()
            for ((peerId, list) in _messages.value) {
                // Threads with no messages are skipped, so their flags and name are not saved;
                // forced-unread, read times, typing and identities are never written.
                if (list.isEmpty()) continue
                val pj = org.json.JSONObject()
                // A peer with no session is saved with an empty name, which load() turns into
                // "Nearby user".
                pj.put("name", _connections.value[peerId]?.name ?: "")
                pj.put("archived", peerId in _archived.value)
                pj.put("pinned", peerId in _pinned.value)
                pj.put("muted", peerId in _muted.value)
                val arr = org.json.JSONArray(); list.forEach { arr.put(msgToJson(it)) }
                pj.put("msgs", arr)
                peersJson.put(peerId, pj)
            }
            val savedJson = org.json.JSONObject()
            for ((peerId, h) in _savedHushpals.value) {
                val o = org.json.JSONObject()
                o.put("name", h.name)
                h.idPub?.let { o.put("idPub", it) }
                o.put("savedAt", h.savedAt)
                if (h.notes.isNotEmpty()) o.put("notes", h.notes)
                if (h.manuallyVerified) o.put("verified", true)
                savedJson.put(peerId, o)
            }
            // Layout: "peers" maps id to name, archived, pinned, muted and msgs; "saved" maps id
            // to name, savedAt and optional idPub, notes and verified.
            val blob = org.json.JSONObject().put("peers", peersJson).put("saved", savedJson).toString()
            // Encryption runs outside the lock; any failure is swallowed by runCatching and the
            // old file stays.
            val enc = SecureStore.encrypt(ctx, blob.toByteArray(Charsets.UTF_8))
            synchronized(ioLock) {
                // A wipe bumps wipeGen under this lock: only write if we're still current.
                if (gen == wipeGen) File(ctx.filesDir, FILE).writeBytes(enc)
            }
        }
    }

    /** Clear everything + the encrypted file. */
    fun wipe() {
        // Memory is cleared first; these changes start a new debounced persist, which runs with
        // the new generation and writes the emptied state.
        _messages.value = emptyMap(); _connections.value = emptyMap()
        _archived.value = emptySet(); _pinned.value = emptySet(); _muted.value = emptySet()
        _forcedUnread.value = emptySet(); _lastReadTs.value = emptyMap(); _typing.value = emptyMap()
        _savedHushpals.value = emptyMap()
        _verifiedIdentities.value = emptyMap(); _identityChanged.value = emptySet()
        // Invalidate any queued persist (see wipeGen) before/while deleting the file.
        synchronized(ioLock) {
            // Bumping the generation and deleting under the same lock as the write means a write
            // that began earlier cannot land after the delete.
            wipeGen++
            appCtx?.let { runCatching { File(it.filesDir, FILE).delete() } }
        }
    }

    private fun msgToJson(m: ChatMessage): org.json.JSONObject =
        org.json.JSONObject().apply {
            // Null optional fields are left out, so jsonToMsg can use has() to tell them from
            // values.
            put("id", m.id); put("text", m.text); put("fromMe", m.fromMe)
            put("t", m.timeMs); put("status", m.status.name)
            m.replyToId?.let { put("reply", it) }
            m.deliveredAt?.let { put("dlv", it) }
            m.readAt?.let { put("read", it) }
            if (m.reactions.isNotEmpty()) {
                // Each emoji is written as an array of who reacted.
                val r = org.json.JSONObject(); m.reactions.forEach { (e, who) -> r.put(e, org.json.JSONArray(who.toList())) }
                put("rx", r)
            }
        }

    private fun jsonToMsg(o: org.json.JSONObject, peerId: String): ChatMessage {
        val rx = o.optJSONObject("rx")
        // LinkedHashMap keeps the order of the emoji keys as read from the JSON.
        val rm = LinkedHashMap<String, Set<String>>()
        rx?.keys()?.forEach { e ->
            val a = rx.getJSONArray(e); rm[e] = (0 until a.length()).map { a.getString(it) }.toSet()
        }
        return ChatMessage(
            id = o.optString("id"), peerId = peerId, text = o.optString("text"),
            fromMe = o.optBoolean("fromMe"), timeMs = o.optLong("t"),
            status = runCatching { MessageStatus.valueOf(o.optString("status")) }.getOrDefault(MessageStatus.SENT),
            replyToId = if (o.has("reply")) o.optString("reply") else null,
            reactions = rm,
            deliveredAt = if (o.has("dlv")) o.optLong("dlv") else null,
            readAt = if (o.has("read")) o.optLong("read") else null,
        )
    }

    /**
     * Plain holder so the four flag sets travel as one combine value.
     */
    private data class Flags(
        val archived: Set<String>, val pinned: Set<String>,
        val muted: Set<String>, val forced: Set<String>
    )
}
