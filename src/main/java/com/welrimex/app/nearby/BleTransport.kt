/*
 * Runs a two-way Bluetooth LE link layer: every device advertises, scans, hosts a GATT server and
 * can also connect out as a GATT client, so a peer is reachable over whichever link either side
 * opened. connect() is driven by a chain of GATT callbacks (connect, MTU, service discovery,
 * notification subscribe) that ends by completing a waiter, after which HELLO, VERSION and KEY go
 * out. Outgoing data is wrapped in a 3-byte type/length header, split into chunks and sent one
 * chunk at a time; each chunk waits for its completion callback, and a per-peer mutex keeps frames
 * from interleaving. Incoming chunks are rebuilt per link address and routed by type to the
 * session store, the incoming flow or the mesh router. Concurrent maps keyed by peer id or link
 * address form the shared state between the coroutine scope and the Bluetooth callback threads.
 */
package com.welrimex.app.nearby

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.welrimex.app.nearby.crypto.SecureSessions
import com.welrimex.app.nearby.mesh.Mesh
import com.welrimex.app.nearby.mesh.MeshIngest
import com.welrimex.app.nearby.mesh.MeshRouter
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.nearby.model.PeerTransport
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bluetooth-LE [NearbyTransport].
 *
 * Architecture
 *  • **Discovery** — every device both ADVERTISES (carrying a [PARCEL_SERVICE]
 *    UUID, plus a scan response with manufacturer data `localId(4) ‖ name`) and
 *    SCANS for the same service, so a link can form in either direction. Devices
 *    found this way are the nearby peers.
 *  • **Data** — a single GATT server exposes a service + one
 *    write/write-no-response/notify characteristic. As a client we write to a
 *    peer's characteristic; as a server we notify a subscribed peer. Incoming
 *    bytes arrive via `onCharacteristicWriteRequest` (server side) or
 *    `onCharacteristicChanged` (client side). Frames are reassembled across
 *    MTU-sized chunks.
 *  • **E2E** — the first exchange on a link is `HELLO` (4-byte peer id), then
 *    `VERSION` and the public key (`KEY`); `DATA` frames carry ciphertext sealed
 *    by [SecureSessions].
 *
 * Errors from the radio are logged with a `BleTransport` tag instead of being
 * silently swallowed, so "why can't I reach this peer" is diagnosable.
 */
class BleTransport(context: Context) : NearbyTransport {

    /**
     * The application context is the only context kept, and it is what the GATT server and client
     * connections are opened with.
     */
    private val appCtx = context.applicationContext
    private val manager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Read again on every access instead of being cached, so each use site does its own null check
     * for a device without Bluetooth.
     */
    private val adapter: BluetoothAdapter? get() = manager.adapter

    override val kind = PeerTransport.BLUETOOTH
    /**
     * localId is the raw byte id placed in the scan response and in HELLO. localPeerId is compared
     * with ids derived from scan results, and a matching result is skipped.
     */
    private val localId = LocalIdentity.id
    private val localPeerId = LocalIdentity.peerId

    /**
     * Because of the SupervisorJob, one failing child, such as a mesh relay, does not cancel its
     * siblings. stop() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = SecureSessions() // per-peer E2E sessions

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    override val peers: StateFlow<List<Peer>> = _peers.asStateFlow()
    /**
     * Emissions use tryEmit from Bluetooth callback threads, which never suspends. If the 64-slot
     * buffer is full while subscribers lag, the item is dropped instead of blocking the callback.
     */
    private val _incoming = MutableSharedFlow<Pair<String, ByteArray>>(extraBufferCapacity = 64)
    override val incoming: SharedFlow<Pair<String, ByteArray>> = _incoming.asSharedFlow()
    private val _connections = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val connections: SharedFlow<String> = _connections.asSharedFlow()

    private val _meshIngress = MutableSharedFlow<MeshIngest>(extraBufferCapacity = 64)
    override val meshIngress: SharedFlow<MeshIngest> = _meshIngress.asSharedFlow()

    // peerId -> last scan result; peerId -> link BD address
    private val seen = ConcurrentHashMap<String, Peer>()
    /**
     * Filled only by scan results. canReach and connect depend on it, and rescan and stop clear
     * it.
     */
    private val peerAddr = ConcurrentHashMap<String, String>()
    // peerId -> gatt / MTU for connections we initiated; link BD address -> peerId
    private val clientGatts = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Holds the value reported by onMtuChanged. writeFrame falls back to DEFAULT_MTU when there is
     * no entry.
     */
    private val clientMtu = ConcurrentHashMap<String, Int>()
    /**
     * Set by connect before connectGatt so that every client callback can turn the link address
     * back into a peer id.
     */
    private val clientAddrToPeer = ConcurrentHashMap<String, String>()
    // peerId -> connected server device (peer → us)
    private val serverConnByPeer = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Filled only when a HELLO arrives on a server-side link. Until then, KEY, VERSION and DATA on
     * that link have no peer and are ignored.
     */
    private val serverAddrToPeer = ConcurrentHashMap<String, String>()
    /**
     * Holds every device connected to our GATT server, whether identified or not. HELLO promotes
     * an entry into serverConnByPeer.
     */
    private val serverDevices = ConcurrentHashMap<String, BluetoothDevice>()
    // per-link frame reassembly, connect waiters, write/notify-complete signals, per-peer send locks
    private val reassemblers = ConcurrentHashMap<String, Reassembler>() // keyed by link address
    private val connectWaiters = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Each link address has one conflated channel, replaced at the start of every writeFrame or
     * notifyFrame call. onCharacteristicWrite and onNotificationSent feed it the per-chunk status.
     */
    private val writeAcks = ConcurrentHashMap<String, Channel<Int>>()
    private val notifyAcks = ConcurrentHashMap<String, Channel<Int>>()
    /**
     * A lock is created lazily per peer and never removed. Every frame send holds it, so chunks of
     * two frames never mix on one link, which the Reassembler depends on.
     */
    private val sendLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Set by the coroutines started in start and rescan. stop and rescan read them to undo the
     * same registrations.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null
    private var localChar: BluetoothGattCharacteristic? = null

    // ── Lifecycle ──────────────────────────────────────────────────────
    override fun start(displayName: String) {
        // With no adapter, or with Bluetooth switched off, start returns without logging.
        // Otherwise the server is opened before the connectable advert goes out, and scanning
        // starts last.
        val ad = adapter
        if (ad == null || !ad.isEnabled) return
        scope.launch {
            startServer()
            startAdvertising(displayName)
            startScanning()
        }
    }

    /**
     * Forgets discovery only: links, sessions and reassemblers are untouched. Until a peer is
     * scanned again, canReach returns false and connect throws "unknown peer".
     */
    override fun rescan() {
        seen.clear(); peerAddr.clear(); _peers.value = emptyList()
        scope.launch { runCatching { scanner?.stopScan(scanCallback) }; startScanning() }
    }

    /**
     * The waiters are failed before being cleared, so a connect() suspended in await fails at once
     * with "stopped" instead of running out its timeout. The scope cancel ends any pending sends
     * and mesh relays.
     */
    override fun stop() {
        runCatching { advertiser?.stopAdvertising(advCallback) }
        runCatching { scanner?.stopScan(scanCallback) }
        clientGatts.values.forEach { runCatching { it.close() } }
        clientGatts.clear(); clientMtu.clear(); clientAddrToPeer.clear()
        runCatching { gattServer?.close() }; gattServer = null; localChar = null
        serverDevices.clear(); serverConnByPeer.clear(); serverAddrToPeer.clear()
        reassemblers.clear(); seen.clear(); peerAddr.clear()
        connectWaiters.values.forEach { it.completeExceptionally(IllegalStateException("stopped")) }
        connectWaiters.clear()
        sessions.clearAll()
        _peers.value = emptyList()
        runCatching { scope.coroutineContext.cancel() }
    }

    /**
     * This same instance has to be handed to stopAdvertising, because Android identifies the
     * advertising set to stop by its callback. Here it only logs.
     */
    private val advCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "advertise onStartFailure $errorCode")
        }
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            Log.i(TAG, "advertising started as $localPeerId")
        }
    }

    /**
     * The advert holds just the service UUID, which the scanner filters on. The id and name travel
     * in the scan response. Example: a 26-byte UTF-8 name is cut to its first 20 bytes, giving 4 +
     * 20 = 24 bytes of manufacturer data.
     */
    @SuppressLint("MissingPermission")
    private fun startAdvertising(name: String) {
        val adv = adapter?.bluetoothLeAdvertiser
        if (adv == null) { Log.w(TAG, "BLE advertising unsupported on this device (scan-only)"); return }
        advertiser = adv
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        // Legacy advertisements are tiny (31 B): the advertisement carries only the
        // service UUID.
        val adData = AdvertiseData.Builder()
            .addServiceUuid(PARCEL_SERVICE)
            .build()
        // The scan response carries the 4-byte device id followed by the display name,
        // capped at MAX_ADV_NAME bytes to keep the packet in bounds.
        val nameBytes = name.toByteArray(Charsets.UTF_8).copyOf(minOf(name.toByteArray(Charsets.UTF_8).size, MAX_ADV_NAME))
        val scanResp = AdvertiseData.Builder()
            .addManufacturerData(MANUFACTURER_ID, localId + nameBytes)
            .build()
        // Success or failure of advertising arrives later at advCallback. runCatching only catches
        // exceptions thrown synchronously here, such as a permission SecurityException.
        runCatching { adv.startAdvertising(settings, adData, scanResp, advCallback) }
            .onFailure { Log.w(TAG, "startAdvertising failed: ${it.message}") }
    }

    @SuppressLint("MissingPermission")
    private fun startServer() {
        // If openGattServer returns null, gattServer and localChar stay null. No peer can then use
        // the server side, and notifyFrame fails with "no local char", while advertising and
        // scanning still run.
        val ct = manager.openGattServer(appCtx, serverCallback) ?: return
        // Writes, with or without response, carry data from a remote client to us. Notify carries
        // data from us to a subscribed remote client. Only write permission is granted, so the
        // value is never read remotely.
        val charc = BluetoothGattCharacteristic(
            CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // This is the descriptor a remote client writes to subscribe to notifications.
        // onDescriptorWriteRequest acknowledges it.
        charc.addDescriptor(
            BluetoothGattDescriptor(
                CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(charc)
        ct.addService(service)
        gattServer = ct
        localChar = charc
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        val sc = adapter?.bluetoothLeScanner
        if (sc == null) { Log.w(TAG, "no BLE scanner"); return }
        scanner = sc
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No filter list is passed, so every nearby advert is reported and onScanResult does the
        // filtering itself.
        runCatching { sc.startScan(null, settings, scanCallback) }
            .onSuccess { Log.i(TAG, "scan started") }
            .onFailure { Log.w(TAG, "startScan failed: ${it.message}") }
    }

    /**
     * Each accepted result replaces the peer's Peer record with fresh RSSI and lastSeen and
     * republishes the list. This means TTL pruning also runs on every result.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "scan onScanFailed $errorCode")
        }
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord ?: return
            // Results without our service UUID, or whose manufacturer data is too short to hold
            // the 4-byte id, are ignored.
            if (record.serviceUuids?.contains(PARCEL_SERVICE) != true) return
            val data = record.getManufacturerSpecificData(MANUFACTURER_ID) ?: return
            if (data.size < 4) return
            // Example: data starting 0a 1b 2c 3d gives "hw:0a1b2c3d". handleFrame derives HELLO
            // ids the same way, so scan ids and link ids match.
            val pid = "hw:" + data.copyOfRange(0, 4).toHex()
            if (pid == localPeerId) return
            val addr = result.device.address ?: return
            // Bytes after the id are the name, and a blank name becomes "Nearby user". With no
            // name bytes, the device's own Bluetooth name is used, falling back to "Nearby user".
            val nickname = if (data.size > 4) {
                String(data, 4, data.size - 4, Charsets.UTF_8).ifBlank { "Nearby user" }
            } else {
                result.device.name ?: "Nearby user"
            }
            peerAddr[pid] = addr
            seen[pid] = Peer(pid, nickname, result.rssi, nowMs(), stateFor(pid))
            publishPeers()
        }
    }

    // ── State ──────────────────────────────────────────────────────────
    override fun isConnected(peerId: String): Boolean =
        clientGatts.containsKey(peerId) || serverConnByPeer.containsKey(peerId)

    /**
     * True once a peer has been scanned. It says nothing about whether a link is open.
     */
    override fun canReach(peerId: String): Boolean = peerAddr.containsKey(peerId)

    override fun channelBinding(peerId: String) = sessions.channelBinding(peerId)

    /**
     * Either link direction counts as connected.
     */
    private fun stateFor(peerId: String): PeerState =
        if (isConnected(peerId)) PeerState.CONNECTED else PeerState.DISCOVERED

    private fun publishPeers() {
        // Example: with PEER_TTL_MS = 12000, a peer whose lastSeen is 13 s old falls below the
        // cutoff and leaves the list. The list is ordered newest-seen first.
        val cutoff = nowMs() - PEER_TTL_MS
        val list = seen.values
            .filter { it.lastSeen >= cutoff }
            .sortedByDescending { it.lastSeen }
        // seen is pruned to the published list, so stale entries stop accumulating and will not
        // reappear without a new scan result.
        seen.keys.retainAll(list.map { it.id }.toSet())
        _peers.value = list
    }

    // ── Client (initiate) ──────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    override suspend fun connect(peerId: String) {
        // Only an existing client link short-circuits. A peer connected to us only as a server
        // still gets a new outgoing client link.
        if (clientGatts.containsKey(peerId)) return
        val addr = peerAddr[peerId] ?: throw IllegalStateException("unknown peer $peerId")
        val device = adapter?.getRemoteDevice(addr) ?: throw IllegalStateException("no adapter")
        // Stored before connectGatt because each clientCallback method looks the peer up here and
        // returns early without it.
        clientAddrToPeer[addr] = peerId
        // ready() completes this waiter. A disconnect, a missing service or stop() fails it.
        val waiter = CompletableDeferred<Unit>()
        connectWaiters[peerId] = waiter
        Log.i(TAG, "connecting to $peerId ($addr)")
        // autoConnect is false, so this is a direct connection attempt. The returned handle is not
        // kept; clientGatts receives it in onConnectionStateChange.
        device.connectGatt(appCtx, false, clientCallback)
        try {
            // One timeout covers the whole callback chain: connect, MTU, service discovery and the
            // CCCD write.
            withTimeout(CONNECT_TIMEOUT_MS) { waiter.await() }
        } catch (t: Throwable) {
            // clientGatts only holds a handle if the connected state was reached, so an attempt
            // that never connected has nothing here to close.
            connectWaiters.remove(peerId)
            clientGatts.remove(peerId)?.let { runCatching { it.close() } }
            Log.w(TAG, "connect to $peerId failed: ${t.message}")
            throw t
        }
        // Identify ourselves, then establish E2E, under the per-peer send lock like every write.
        sendLocks.getOrPut(peerId) { Mutex() }.withLock {
            // Handshake write failures are only logged, and connect still returns normally. HELLO
            // goes first because the remote server side ignores VERSION and KEY until HELLO has
            // mapped our address to our id.
            runCatching { writeFrame(peerId, frame(TYPE_HELLO, localId)) }
                .onFailure { Log.w(TAG, "HELLO to $peerId failed: ${it.message}") }
            runCatching { writeFrame(peerId, frame(TYPE_VERSION, byteArrayOf(sessions.localRecordVersion().toByte()))) }
                .onFailure { Log.w(TAG, "VERSION to $peerId failed: ${it.message}") }
            // KEY goes out only when markKeySent returns true. If the peer's KEY already arrived
            // and onPeerKey has replied, no second key is sent.
            if (sessions.markKeySent(peerId)) {
                runCatching { writeFrame(peerId, frame(TYPE_KEY, sessions.localPublicKey(peerId))) }
                    .onFailure { Log.w(TAG, "KEY to $peerId failed: ${it.message}") }
            }
        }
        Log.i(TAG, "connected to $peerId")
    }

    /**
     * Each step of the connect chain starts the next from inside a callback. That is why the chain
     * depends on clientAddrToPeer being set before connectGatt.
     */
    private val clientCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val peerId = clientAddrToPeer[gatt.device.address] ?: return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                clientGatts[peerId] = gatt
                // requestMtu leads to onMtuChanged, which starts service discovery.
                gatt.requestMtu(PREFERRED_MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect, the client link's maps, its reassembler and its session are all
                // dropped. The connect waiter fails with "disconnected", so a pending connect()
                // aborts immediately.
                runCatching { gatt.close() }
                clientGatts.remove(peerId); clientMtu.remove(peerId)
                reassemblers.remove(gatt.device.address); clientAddrToPeer.remove(gatt.device.address)
                sessions.clear(peerId)
                connectWaiters.remove(peerId)?.completeExceptionally(IllegalStateException("disconnected"))
                publishPeers()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // The reported MTU is stored and discovery continues whatever the status value is.
            clientAddrToPeer[gatt.device.address]?.let { clientMtu[it] = mtu }
            gatt.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val peerId = clientAddrToPeer[gatt.device.address] ?: return
            val c = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID)
            // Without our characteristic, the link cannot carry frames, so connect() fails with
            // "service missing". The GATT handle stays in clientGatts.
            if (c == null) { connectWaiters.remove(peerId)?.completeExceptionally(IllegalStateException("service missing")); return }
            // Enabling notifications locally only routes incoming notifications to this callback.
            // The remote server sends none until its CCCD has been written, which the next lines
            // do.
            gatt.setCharacteristicNotification(c, true)
            val cccd = c.getDescriptor(CCC_UUID)
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            } else ready(peerId)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // ready runs on any status of the CCCD write, so a rejected subscription still
            // completes connect().
            if (descriptor.uuid == CCC_UUID) clientAddrToPeer[gatt.device.address]?.let { ready(it) }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Wakes the writeFrame waiting on this address. With no channel registered, the status
            // is discarded.
            writeAcks[gatt.device.address]?.trySend(status)
        }

        // This two-argument form is the one older Android versions call; it reads the value from
        // the characteristic.
        @SuppressLint("MissingPermission")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            ingest(gatt.device.address, characteristic.value ?: return, fromServer = false)
        }

        // Android 13 and later pass the value directly. Both forms feed the same client-side
        // reassembly.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            ingest(gatt.device.address, value, fromServer = false)
        }
    }

    /**
     * Marks the end of the client connect chain and wakes the connect() waiting for this peer.
     */
    private fun ready(peerId: String) {
        connectWaiters.remove(peerId)?.complete(Unit)
        publishPeers()
    }

    // ── Send ───────────────────────────────────────────────────────────
    override suspend fun send(peerId: String, bytes: ByteArray) {
        // Give the E2E handshake a chance to finish before sealing.
        sessions.awaitReady(peerId, HANDSHAKE_TIMEOUT_MS)
        // Sealing happens outside the lock. Only the link I/O is serialised per peer.
        val payload = frame(TYPE_DATA, sessions.seal(peerId, bytes))
        val lock = sendLocks.getOrPut(peerId) { Mutex() }
        lock.withLock {
            // When both links exist, the client write path wins over server notify.
            when {
                clientGatts.containsKey(peerId) -> { Log.i(TAG, "send→$peerId via write"); writeFrame(peerId, payload) }
                serverConnByPeer.containsKey(peerId) -> { Log.i(TAG, "send→$peerId via notify"); notifyFrame(peerId, payload) }
                else -> throw IllegalStateException("not connected to $peerId")
            }
        }
    }

    /** As the GATT client: write the chunked frame to the peer's characteristic. */
    @SuppressLint("MissingPermission")
    private suspend fun writeFrame(peerId: String, frame: ByteArray) {
        val gatt = clientGatts[peerId] ?: throw IllegalStateException("no client link $peerId")
        val char = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID)
            ?: throw IllegalStateException("char missing")
        // Chunk size is MTU minus 3. Example: at MTU 247, a 303-byte frame goes out as 244 + 59
        // bytes. Without an MTU record, the 23-byte default gives 20-byte chunks.
        val mtu = clientMtu[peerId] ?: DEFAULT_MTU
        val ack = Channel<Int>(Channel.CONFLATED)
        // The channel is registered before the first write so that a fast completion callback
        // cannot arrive before anyone is listening.
        writeAcks[gatt.device.address] = ack
        for (chunk in chunked(frame, mtu - 3)) {
            char.value = chunk
            // Write-with-response produces an onCharacteristicWrite for every chunk. The loop
            // waits for it before the next chunk, because Android allows only one outstanding GATT
            // operation per connection.
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            if (!gatt.writeCharacteristic(char)) throw IllegalStateException("writeCharacteristic rejected")
            // The timeout applies per chunk, so a long frame can take up to chunk count times
            // IO_TIMEOUT_MS.
            val status = withTimeout(IO_TIMEOUT_MS) { ack.receive() }
            if (status != BluetoothGatt.GATT_SUCCESS) throw IllegalStateException("write status $status")
        }
    }

    /** As the GATT server: notify the peer's subscribed characteristic with the frame. */
    @SuppressLint("MissingPermission")
    private suspend fun notifyFrame(peerId: String, frame: ByteArray) {
        val device = serverConnByPeer[peerId] ?: throw IllegalStateException("no server link $peerId")
        val char = localChar ?: throw IllegalStateException("no local char")
        // Server-side links keep no MTU record, which is why chunking here is fixed. Example: a
        // 303-byte frame becomes 15 notifications of 20 bytes plus one of 3.
        val ack = Channel<Int>(Channel.CONFLATED)
        notifyAcks[device.address] = ack
        // 20-byte chunks: the ATT payload at the default MTU (23 - 3)
        for (chunk in chunked(frame, 20)) {
            char.value = chunk
            // confirm=false sends notifications, which the remote does not acknowledge.
            // onNotificationSent reports only that the local stack has sent each one.
            val ok = gattServer?.notifyCharacteristicChanged(device, char, false) ?: false
            if (!ok) throw IllegalStateException("notify rejected")
            // A local send status other than success aborts the rest of the frame.
            val status = withTimeout(IO_TIMEOUT_MS) { ack.receive() }
            if (status != BluetoothGatt.GATT_SUCCESS) throw IllegalStateException("notify status $status")
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect(peerId: String?) {
        // close() right after disconnect() suppresses the disconnect callback, so the link's
        // reassembler and address mapping are dropped here.
        if (peerId == null) {
            // The null branch closes every client link and clears every session, including
            // sessions of peers reached only through the server side.
            clientGatts.values.forEach {
                runCatching { it.disconnect(); it.close() }
                reassemblers.remove(it.device.address); clientAddrToPeer.remove(it.device.address)
            }
            clientGatts.clear(); clientMtu.clear(); sessions.clearAll()
        } else {
            clientGatts.remove(peerId)?.let {
                runCatching { it.disconnect(); it.close() }
                reassemblers.remove(it.device.address); clientAddrToPeer.remove(it.device.address)
            }
            // For one peer, its server-side mapping is also dropped, so send and isConnected stop
            // using that link. The server connection itself stays open.
            clientMtu.remove(peerId); serverConnByPeer.remove(peerId); sessions.clear(peerId)
        }
    }

    // ── Server (accept) ────────────────────────────────────────────────
    private val serverCallback = object : BluetoothGattServerCallback() {
        // A device that connects to our server is recorded by address only. It has no peer id
        // until its HELLO arrives.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                serverDevices[device.address] = device
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                serverDevices.remove(device.address); reassemblers.remove(device.address)
                // The peer id is known only if HELLO mapped this link. Only in that case are its
                // serverConnByPeer entry and session cleared.
                serverAddrToPeer.remove(device.address)?.let {
                    serverConnByPeer.remove(it); sessions.clear(it)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // Stored again on each write, so a HELLO in this write can find the device in
            // serverDevices.
            serverDevices[device.address] = device
            // Every write's bytes are appended to this link's reassembler as they arrive. Offset
            // and prepared-write flags are not used.
            ingest(device.address, value, fromServer = true)
            // Only write-with-response requests get a reply. Write-without-response needs none.
            if (responseNeeded) {
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // Subscription writes are acknowledged but not stored. notifyFrame does not check
            // subscription state.
            if (responseNeeded) {
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) }
            }
        }

        // Releases the next chunk in the notifyFrame loop waiting on this address.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            notifyAcks[device.address]?.trySend(status)
        }
    }

    // ── Framing / reassembly + E2E handshake ───────────────────────────
    private class Frame(val type: Int, val payload: ByteArray)

    /**
     * Holds the raw byte stream of one link and cuts complete frames off its front. Every next()
     * call copies the whole buffer.
     */
    private class Reassembler {
        private val buf = java.io.ByteArrayOutputStream()
        fun append(bytes: ByteArray) { buf.write(bytes) }
        fun next(): Frame? {
            val b = buf.toByteArray()
            // A frame header is 3 bytes. With fewer buffered bytes, next() returns null and keeps
            // what it has.
            if (b.size < 3) return null
            val type = b[0].toInt() and 0xFF
            // The length is a big-endian 16-bit value, so a payload can hold 0 to 65535 bytes.
            val len = ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
            // Example: a buffer of 01 00 05 ab cd declares a 5-byte payload, so it needs 8 bytes.
            // With 5 buffered it returns null and waits for more.
            if (b.size < 3 + len) return null
            val payload = b.copyOfRange(3, 3 + len)
            buf.reset()
            // Bytes beyond this frame are kept, because they are the start of the next frame.
            buf.write(b, 3 + len, b.size - (3 + len))
            return Frame(type, payload)
        }
    }

    /**
     * Runs on Bluetooth callback threads, with client and server links sharing one reassembler map
     * keyed by address.
     */
    private fun ingest(linkAddr: String, bytes: ByteArray, fromServer: Boolean) {
        val r = reassemblers.getOrPut(linkAddr) { Reassembler() }
        r.append(bytes)
        // Drains every frame completed by this chunk, since one write can finish one frame and
        // begin the next.
        while (true) handleFrame(linkAddr, r.next() ?: break, fromServer)
    }

    private fun handleFrame(linkAddr: String, f: Frame, fromServer: Boolean) {
        when (f.type) {
            // HELLO is used only on server-side links, where the remote's id is otherwise unknown.
            // Client links already know the peer from connect, so a HELLO there is ignored, as is
            // a payload shorter than 4 bytes.
            TYPE_HELLO -> if (fromServer && f.payload.size >= 4) {
                val pid = "hw:" + f.payload.copyOfRange(0, 4).toHex()
                serverAddrToPeer[linkAddr] = pid
                // If the device is not in serverDevices, the link gets an id but does not become a
                // send target for notify.
                serverDevices[linkAddr]?.let { serverConnByPeer[pid] = it }
                publishPeers()
                Log.i(TAG, "HELLO from $pid on $linkAddr")
            }
            // When linkPeer returns null, as on a server link before HELLO, the KEY is silently
            // ignored.
            TYPE_KEY -> linkPeer(linkAddr, fromServer)?.let { onPeerKey(it, f.payload, fromServer) }
            // The version is a single unsigned byte (0–255). An empty payload leaves the peer
            // version unchanged.
            TYPE_VERSION -> linkPeer(linkAddr, fromServer)?.let { peerId ->
                if (f.payload.isNotEmpty()) sessions.setPeerVersion(peerId, f.payload[0].toInt() and 0xFF)
            }
            TYPE_DATA -> {
                val peerId = linkPeer(linkAddr, fromServer) ?: return
                // open returns null for anything it cannot decrypt. Such frames are logged and
                // dropped, and decrypted ones are emitted as a (peerId, plaintext) pair.
                val plain = sessions.open(peerId, f.payload)
                if (plain == null) Log.w(TAG, "dropped undecryptable DATA from $peerId")
                else { Log.i(TAG, "incoming from $peerId"); _incoming.tryEmit(peerId to plain) }
            }
            TYPE_MESH -> {
                // This is null for a server link that has not sent HELLO. A Forward from such a
                // link then excludes no neighbour.
                val fromPeerId = linkPeer(linkAddr, fromServer)
                when (val act = Mesh.router.onInbound(f.payload)) {
                    is MeshRouter.Action.Ingest -> {
                        Log.i(
                            "BleTransport",
                            "mesh INGEST src=${act.srcId.toHex()} innerType=${act.innerType}"
                        )
                        _meshIngress.tryEmit(MeshIngest(act.srcId, act.innerType, act.inner))
                    }
                    is MeshRouter.Action.Forward -> {
                        // The ttl and destination bytes are read only for this log line. Routing
                        // decisions belong to Mesh.router.
                        val ttl = act.frame[1].toInt() and 0xFF
                        val dst = act.frame.copyOfRange(8, 12).toHex()
                        Log.i("BleTransport", "mesh FORWARD (relaying) ttl=$ttl dst=$dst from=$fromPeerId")
                        // The relay runs in the scope because floodMeshTo suspends on per-chunk
                        // acks, which must not block the callback thread.
                        scope.launch { floodMeshTo(act.frame, exceptPeer = fromPeerId) }
                    }
                    is MeshRouter.Action.Drop ->
                        Log.i("BleTransport", "mesh drop: ${act.reason}")
                }
            }
        }
    }

    /** Originate a mesh frame into the local radio mesh (flood to all connected peers). */
    override fun floodMesh(meshFrame: ByteArray) {
        // Returns immediately. Delivery and per-neighbour failures are handled inside floodMeshTo.
        scope.launch { floodMeshTo(meshFrame, exceptPeer = null) }
    }

    /** True while at least one BLE neighbour is connected. */
    override fun hasMeshNeighbours(): Boolean = clientGatts.isNotEmpty() || serverConnByPeer.isNotEmpty()

    /** Flood a mesh frame to every connected BLE neighbour except [exceptPeer]
     *  (no backtrack). Failures on one neighbour are logged and don't stop the rest. */
    private suspend fun floodMeshTo(meshPayload: ByteArray, exceptPeer: String?) {
        // The frame is built once and the same bytes go to every neighbour.
        val payload = frame(TYPE_MESH, meshPayload)
        // Set union, so a peer linked in both directions receives the frame once, through the
        // client write path. The key sets are snapshotted when the loop starts.
        for (peerId in (clientGatts.keys + serverConnByPeer.keys)) {
            if (peerId == exceptPeer) continue
            val lock = sendLocks.getOrPut(peerId) { Mutex() }
            // Each neighbour's failure is caught on its own, so a timeout on one link only delays
            // the others.
            runCatching {
                lock.withLock {
                    when {
                        clientGatts.containsKey(peerId) -> writeFrame(peerId, payload)
                        serverConnByPeer.containsKey(peerId) -> notifyFrame(peerId, payload)
                    }
                }
            }.onFailure { Log.w("BleTransport", "mesh forward to $peerId failed: ${it.message}") }
        }
    }

    /**
     * Picks the address map for the link's direction. The same address can be mapped differently
     * as client and as server.
     */
    private fun linkPeer(linkAddr: String, fromServer: Boolean): String? =
        (if (fromServer) serverAddrToPeer else clientAddrToPeer)[linkAddr]

    /**
     * Called for every KEY frame that has a resolved peer. An invalid key is logged and ends the
     * handshake step without emitting a connection.
     */
    private fun onPeerKey(peerId: String, peerPubKey: ByteArray, fromServer: Boolean) {
        if (!sessions.onPeerKey(peerId, peerPubKey)) {
            Log.w(TAG, "bad KEY from $peerId"); return
        }
        if (sessions.markKeySent(peerId)) { // our key hasn't gone to this peer yet: send VERSION + KEY once
            // The reply is launched because handleFrame runs on a callback thread and cannot
            // suspend. It goes back over the same direction the KEY arrived on.
            scope.launch {
                val lock = sendLocks.getOrPut(peerId) { Mutex() }
                runCatching {
                    val versionFrame = frame(TYPE_VERSION, byteArrayOf(sessions.localRecordVersion().toByte()))
                    val keyFrame = frame(TYPE_KEY, sessions.localPublicKey(peerId))
                    lock.withLock {
                        if (fromServer) {
                            notifyFrame(peerId, versionFrame)
                            notifyFrame(peerId, keyFrame)
                        } else {
                            writeFrame(peerId, versionFrame)
                            writeFrame(peerId, keyFrame)
                        }
                    }
                }.onFailure { Log.w(TAG, "KEY reply to $peerId failed: ${it.message}") }
            }
        }
        Log.i(TAG, "E2E established with $peerId")
        // Emitted on every accepted KEY, for both initiator and acceptor. For the initiator, this
        // happens when the peer's key reply arrives.
        _connections.tryEmit(peerId)
    }

    // ── Helpers ────────────────────────────────────────────────────────
    private fun frame(type: Int, payload: ByteArray): ByteArray {
        // Example: type 1 with a 300-byte payload gives header 01 01 2C followed by the payload,
        // 303 bytes in all.
        val out = java.io.ByteArrayOutputStream()
        out.write(type and 0xFF)
        out.write((payload.size ushr 8) and 0xFF)
        out.write(payload.size and 0xFF)
        out.write(payload)
        return out.toByteArray()
    }

    private fun chunked(bytes: ByteArray, size: Int): List<ByteArray> {
        // A size of zero or less, or a frame that already fits, gives a one-element list holding
        // the same array, not a copy.
        if (size <= 0 || bytes.size <= size) return listOf(bytes)
        val out = ArrayList<ByteArray>()
        var i = 0
        // Each pass copies up to size bytes. The last chunk holds the remainder, for example 303
        // bytes at size 244 gives 244 and 59.
        while (i < bytes.size) {
            val end = minOf(i + size, bytes.size)
            out.add(bytes.copyOfRange(i, end)); i = end
        }
        return out
    }

    /**
     * Two lower-case hex digits per byte. A negative byte such as -1 prints as "ff" because %x
     * treats a Byte as unsigned.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Wall-clock milliseconds, used both as lastSeen and for the TTL cutoff.
     */
    private fun nowMs() = System.currentTimeMillis()

    companion object {
        private const val TAG = "BleTransport"
        // Both devices must use the same service and characteristic UUIDs. They are only compared
        // here, never derived.
        val SERVICE_UUID: UUID = UUID.fromString("8b1a9953-c461-4c2b-9d9a-9c8f1e2a0001")
        val CHAR_UUID: UUID = UUID.fromString("8b1a9953-c461-4c2b-9d9a-9c8f1e2a0002")
        // This is the descriptor written with ENABLE_NOTIFICATION_VALUE to turn on notifications.
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val PARCEL_SERVICE = ParcelUuid(SERVICE_UUID)
        const val MANUFACTURER_ID = 0xFFFF
        // The 4-byte id plus up to 20 name bytes gives at most 24 bytes of manufacturer data.
        const val MAX_ADV_NAME = 20          // keep ADV manufacturer data ≤ 24 B total
        // Scan results refresh lastSeen, so a peer drops off only after 12 s without any advert
        // being heard.
        const val PEER_TTL_MS = 12_000L      // forget a peer not seen this recently
        // These values are the first byte of every frame and must agree on both ends. Any other
        // value matches no branch in handleFrame and is ignored.
        const val TYPE_HELLO = 0
        const val TYPE_DATA = 1
        const val TYPE_KEY = 2
        const val TYPE_VERSION = 3
        const val TYPE_MESH = 4              // mesh frame
        // Subtracting the 3-byte per-write overhead used by writeFrame leaves 20 payload bytes per
        // chunk.
        const val DEFAULT_MTU = 23
        // Only requested. The value actually used is whatever onMtuChanged reports.
        const val PREFERRED_MTU = 247
        // Covers the full connect callback chain, not only the radio connection.
        const val CONNECT_TIMEOUT_MS = 15_000L
        // Applies to each chunk's completion wait in writeFrame and notifyFrame.
        const val IO_TIMEOUT_MS = 8_000L
        // The longest send() waits for the E2E handshake before sealing.
        const val HANDSHAKE_TIMEOUT_MS = 10_000L
    }
}
