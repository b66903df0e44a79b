package com.welrimex.app.firewall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.content.ContextCompat
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.scan.labelFor
import com.welrimex.app.work.WorkPrefs
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Local VPN firewall.
 *
 * Two layers:
 *  1. With Strict block on, apps in [FirewallPrefs.blocked] (plus fully blocking work
 *     rules) have ONLY their traffic routed into the tunnel, where it is never serviced,
 *     so those apps get no network. Everyone else bypasses untouched.
 *  2. Otherwise only DNS is routed into the tunnel. Per query: per-app blocks (survival,
 *     blocked, scheduled and work rules), then host block/allow rules, then tracker
 *     sinkholing when tracker blocking is on; else the query is forwarded to an upstream
 *     resolver (1.1.1.1). Decisions are attributed and logged.
 *     Other protocols bypass the tunnel.
 *
 * Local-only (no VPN server) DNS-filtering model.
 */
class HushVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    /**
     * running is read by the reader threads and written from the main thread.
     */
    @Volatile private var running = false
    private var pool: ExecutorService? = null
    private var out: FileOutputStream? = null
    private val outLock = Object()
    private val uidLabelCache = ConcurrentHashMap<Int, Pair<String?, String>>()

    // Rebuilds the tunnel with current rules on ACTION_RECONFIGURE while running.
    private var reconfigureReceiver: BroadcastReceiver? = null

    // Connectivity signals watched so timed rules can track the current network
    // without polling.
    @Volatile private var onWifi = false
    @Volatile private var onMobile = false
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        // Registered not exported: only broadcasts from our own package are accepted.
        reconfigureReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The rebuild runs on the main thread, and start() tears down the old tunnel
                // first.
                if (running) start()
            }
        }
        runCatching {
            ContextCompat.registerReceiver(
                this,
                reconfigureReceiver,
                IntentFilter(ACTION_RECONFIGURE),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop()
            return START_NOT_STICKY
        }
        // Repeated start commands while running do not rebuild. Only ACTION_RECONFIGURE does.
        if (!running) start()
        return START_STICKY
    }

    private fun start() {
        ConnectionLog.attach(this)

        // Drop any existing tunnel/threads before rebuilding with current rules.
        teardown()

        val strictBlock = FirewallPrefs.isStrictBlock(this)
        val blocked: Set<String> = if (strictBlock) strictBlockedPackages(this) else emptySet()

        val builder = Builder()
            .setSession("Welrimex")
            .setMtu(1500)
            .addAddress(TUN_ADDRESS, 32)

        var strictActive = false
        var routedCount = 0
        if (blocked.isNotEmpty()) {
            for (pkg in blocked) {
                // The app itself is never put into the strict tunnel.
                if (pkg == packageName) continue
                // addAllowedApplication throws if the package is missing/disallowed;
                // only count apps we actually route, or traffic would blackhole.
                if (runCatching { builder.addAllowedApplication(pkg) }.isSuccess) routedCount++
            }
            if (routedCount > 0) {
                // Default routes capture all traffic, but only for the allowed apps. The IPv6
                // route is best-effort.
                builder.addRoute("0.0.0.0", 0)
                runCatching { builder.addRoute("::", 0) }
                strictActive = true
            }
        }

        if (!strictActive) {
            // Route only our DNS address into the tunnel and keep our own app out of it.
            builder.addDnsServer(TUN_DNS)
            // The /32 route means only packets sent to TUN_DNS enter the tunnel. All other traffic
            // keeps using the normal network.
            builder.addRoute(TUN_DNS, 32)
            // A Builder cannot mix allowed and disallowed apps, so this exclusion runs only in DNS
            // mode, where no app was added as allowed.
            runCatching { builder.addDisallowedApplication(packageName) }
        }

        // If strict was requested but couldn't be applied, make it explicit and fall
        // back to DNS mode.
        if (blocked.isNotEmpty() && !strictActive) {
            Log.w(
                "HushVpn",
                "Strict block requested but no blocked app could be added; using DNS mode.",
            )
        }

        // establish() returns null without VPN consent. runCatching also turns a throw into null.
        tun = runCatching { builder.establish() }.getOrNull()
        if (tun == null) {
            // No VPN consent / revoked: persist the off state and shut down.
            FirewallPrefs.setEnabled(this, false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // onFailure is inline, so the return inside it exits start() itself, not just the lambda.
        runCatching { startForeground(NOTIF_ID, buildNotification(strictActive, routedCount)) }
            .onFailure {
                // Foreground start can fail; tear down and persist the off state.
                teardown()
                FirewallPrefs.setEnabled(this, false)
                stopSelf()
                return
            }
        FirewallPrefs.setEnabled(this, true)

        // The flags are set only after the tunnel and foreground start succeed, so isRunning and
        // reconfigure() never see a half-built service.
        running = true
        isRunningFlag = true
        strictActiveFlag = strictActive
        // Track which network is active so timed rules follow it.
        registerNetworkCallback()

        val input = FileInputStream(tun!!.fileDescriptor)

        if (strictActive) {
            // No userspace forwarding: packets for blocked apps go nowhere. We still
            // read (and discard) so the kernel doesn't back up.
            thread(name = "hush-strict", isDaemon = false) {
                // 32767 bytes is well above the 1500 MTU, so one read always holds a whole packet.
                val buf = ByteArray(32767)
                try {
                    // An exception from read, such as after the descriptor is closed, ends the
                    // loop silently.
                    while (running) if (input.read(buf) < 0) break
                } catch (_: Exception) {
                } finally {
                    runCatching { input.close() }
                }
            }
            // Strict mode creates no output stream and no pool, so nothing is ever answered.
            return
        }

        out = FileOutputStream(tun!!.fileDescriptor)
        pool = Executors.newFixedThreadPool(4)

        thread(name = "hush-dns", isDaemon = false) {
            // The first read happens only after the list has loaded, so early queries wait in the
            // tunnel until then.
            Blocklist.ensureLoaded(this) // load the ads/trackers list off-thread
            val buf = ByteArray(32767)
            try {
                while (running) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    val packet = buf.copyOf(n)
                    // The packet is copied because the next read reuses buf while a pool thread
                    // may still be parsing this one. n equals packet.size here.
                    pool?.execute { runCatching { handle(packet, n) } }
                }
            } catch (_: Exception) {
            } finally {
                runCatching { input.close() }
            }
        }
    }

    private fun handle(packet: ByteArray, len: Int) {
        // Packets that are not a parseable DNS query are dropped with no reply and no log entry.
        val q = DnsUtils.parseDnsQuery(packet, len) ?: return
        val owner = attribute(q)
        val pkg = owner.first
        val label = owner.second

        val resp: ByteArray?
        val action: ConnectionLog.Action

        // Order matters: per-app blocks (survival, blocked, scheduled, work) come first,
        // then host deny/allow policies, then tracker protection.
        //
        // Survival mode inverts the model: only apps in the survival-allow set get
        // network; every other attributed app is cut off.
        val whitelistMode = FirewallPrefs.isSurvival(this)
        // The host decision is computed even when an app rule ends up deciding the query.
        val decision = hostDecision(q.qName)
        when {
            // Survival mode only cuts off attributed apps. An unknown app (pkg null) falls through
            // to the host and tracker checks.
            whitelistMode && pkg != null && pkg !in FirewallPrefs.survivalAllow(this) -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_APP
            }
            pkg != null && pkg in FirewallPrefs.blocked(this) -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_APP
            }
            pkg != null && scheduledBlocksNow(pkg) -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_APP
            }
            pkg != null && workBlocksNow(pkg) -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_APP
            }

            decision == HostDecision.BLOCK -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_HOST
            }
            decision == HostDecision.ALLOW -> {
                resp = forward(q); action = ConnectionLog.Action.ALLOWED_HOST
            }
            FirewallPrefs.isTrackerBlock(this) && Blocklist.isBlocked(q.qName) -> {
                resp = DnsUtils.buildResponsePacket(q, DnsUtils.buildSinkholeResponse(q)); action = ConnectionLog.Action.BLOCKED_TRACKER
            }
            else -> {
                resp = forward(q); action = ConnectionLog.Action.ALLOWED
            }
        }

        // When forwarding fails, no packet is written, but the query is still logged as allowed.
        if (resp != null) writePacket(resp)
        ConnectionLog.add(
            ConnectionLog.Entry(
                time = System.currentTimeMillis(), pkg = pkg, app = label,
                domain = q.qName, action = action,
            )
        )
    }

    // Is a *timed* rule blocking this app right now? Evaluated against the current network +
    // clock every query, so a rule activates/expires the moment its window changes - no polling.
    // Requires the advanced_rules or household entitlement; returns false otherwise.
    private fun scheduledBlocksNow(pkg: String): Boolean {
        val rules = ScheduledRules.parseCached(FirewallPrefs.scheduledRulesJson(this))
        // Empty rules return before the entitlement lookup, which keeps the per-query cost low.
        if (rules.isEmpty()) return false
        if (!Entitlement.isUnlocked(this, "advanced_rules") &&
            !Entitlement.isUnlocked(this, "household")) return false
        val cal = Calendar.getInstance()
        val ctx = RuleContext(
            onWifi = onWifi,
            onMobile = onMobile,
            minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK),
        )
        return ScheduledRules.isBlocked(pkg, rules, ctx)
    }

    // Work (managed) rules stored in [WorkPrefs].
    // Enforcement: a locked policy blocks every rule listed; an unlocked policy blocks only
    // rules that are currently active. Empty rules → block nothing (allow everything).
    private fun workBlocksNow(pkg: String): Boolean {
        val json = WorkPrefs.rulesJson(this)
        // Blank or "[]" returns before any JSON parsing, which otherwise happens on every query.
        if (json.isBlank() || json == "[]") return false
        val rules = ScheduledRules.fromJson(json)
        if (rules.isEmpty()) return false
        // A locked policy ignores the time window and the network.
        if (WorkPrefs.isLocked(this)) {
            return rules.any { it.pkg == pkg }
        }
        val cal = Calendar.getInstance()
        val ctx = RuleContext(
            onWifi = onWifi,
            onMobile = onMobile,
            minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK),
        )
        return ScheduledRules.isBlocked(pkg, rules, ctx)
    }

    // Host block/allow rules from FirewallPrefs, gated by the advanced_privacy entitlement.
    // With no rules or without the entitlement this returns NONE, leaving the plain DNS
    // behavior untouched.
    private fun hostDecision(host: String): HostDecision {
        val block = FirewallPrefs.hostBlock(this)
        val allow = FirewallPrefs.hostAllow(this)
        // With no rules, the entitlement is not consulted at all.
        if (block.isEmpty() && allow.isEmpty()) return HostDecision.NONE
        if (!Entitlement.isUnlocked(this, "advanced_privacy")) return HostDecision.NONE
        return HostRules.decide(host, block, allow)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching {
            // The current network is seeded here so queries before the first callback see real
            // values. On failure the previous values stay.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            onMobile = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                onWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                onMobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
            override fun onLost(network: Network) {
                // After onLost, rules conditioned on Wi-Fi or mobile match neither network.
                onWifi = false; onMobile = false
            }
        }
        // netCallback is set only if registration succeeded, so unregister skips a callback that
        // was never registered.
        runCatching { cm.registerDefaultNetworkCallback(cb); netCallback = cb }
    }

    private fun unregisterNetworkCallback() {
        val cb = netCallback ?: return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        runCatching { cm?.unregisterNetworkCallback(cb) }
        netCallback = null
    }

    /** Forward a query to the upstream resolver; returns the response packet for the
     *  tunnel, or null on failure (nothing is written back). */
    private fun forward(q: DnsUtils.Parsed): ByteArray? {
        return try {
            DatagramSocket().use { sock ->
                protect(sock) // CRITICAL: keep upstream socket outside the tun
                // A reply slower than 4 s throws, so forward returns null and nothing is written
                // back. With four pool threads, at most four such waits run at once and later
                // queries queue.
                sock.soTimeout = 4000
                val upstream = InetAddress.getByName("1.1.1.1")
                sock.send(DatagramPacket(q.dns, q.dns.size, upstream, 53))
                val buf = ByteArray(4096)
                val reply = DatagramPacket(buf, buf.size)
                sock.receive(reply)
                // Only the first reply.length bytes of the 4096-byte buffer are passed on.
                DnsUtils.buildResponsePacket(q, buf.copyOf(reply.length))
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun writePacket(p: ByteArray) {
        // Up to four pool threads write to one stream. The lock keeps each packet whole, and
        // teardown closes and nulls out under the same lock, so a write never overlaps the close.
        synchronized(outLock) {
            runCatching { out?.write(p) }
        }
    }

    /** Attribute the query to (packageName, label) best-effort. */
    private fun attribute(q: DnsUtils.Parsed): Pair<String?, String> {
        // getConnectionOwnerUid exists only from Android Q. Older devices always get "Unknown
        // app".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null to "Unknown app"
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val local = InetSocketAddress(InetAddress.getByAddress(q.srcIp), q.srcPort)
            val remote = InetSocketAddress(InetAddress.getByAddress(q.dstIp), q.dstPort)
            val uid = cm.getConnectionOwnerUid(OsConstants.IPPROTO_UDP, local, remote)
            // A negative uid means no owning socket was found. Uid 0 is also treated as unknown.
            if (uid <= 0) return null to "Unknown app"
            // The cache is keyed by uid and never cleared here. A result with a null package is
            // cached too.
            uidLabelCache[uid]?.let { return it }
            val pkg = packageManager.getPackagesForUid(uid)?.firstOrNull()
            // The label falls back to the package name, then to "Unknown app".
            val label = pkg?.let { labelFor(this, it) } ?: pkg ?: "Unknown app"
            (pkg to label).also { uidLabelCache[uid] = it }
        } catch (_: Exception) {
            null to "Unknown app"
        }
    }

    private fun teardown() {
        running = false
        isRunningFlag = false
        strictActiveFlag = false
        unregisterNetworkCallback()
        // shutdownNow interrupts the worker threads and drops queued packets unanswered.
        runCatching { pool?.shutdownNow() }
        pool = null
        synchronized(outLock) { runCatching { out?.close() }; out = null }
        runCatching { tun?.close() }
        tun = null
    }

    private fun stop() {
        teardown()
        FirewallPrefs.setEnabled(this, false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // Another VPN (or the user) took the slot.
    override fun onRevoke() {
        stop()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Unregistering is wrapped because registration in onCreate may have failed.
        reconfigureReceiver?.let { runCatching { unregisterReceiver(it) } }
        reconfigureReceiver = null
        teardown()
        super.onDestroy()
    }

    private fun buildNotification(strict: Boolean, strictCount: Int): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Welrimex firewall", NotificationManager.IMPORTANCE_LOW)
        )
        val title = if (strict) "Welrimex — strict block active" else "Welrimex protection active"
        val text = if (strict) {
            "$strictCount app${if (strictCount == 1) "" else "s"} fully blocked · ad/tracker blocking paused"
        } else {
            "Filtering DNS · logging activity · blocking trackers"
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "hush_firewall"
        private const val NOTIF_ID = 4711
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val TUN_DNS = "10.111.222.2"
        const val ACTION_STOP = "com.welrimex.app.STOP_VPN"
        // Broadcast that makes a running service rebuild its tunnel with current rules.
        const val ACTION_RECONFIGURE = "com.welrimex.app.RECONFIGURE_VPN"
        /**
         * These companion flags are process-wide, so other components can read the service state
         * without binding.
         */
        @Volatile private var isRunningFlag = false
        val isRunning: Boolean get() = isRunningFlag

        // Whether the currently-running tunnel was built in strict mode.
        @Volatile private var strictActiveFlag = false
        val strictActive: Boolean get() = strictActiveFlag

        fun stopIntent(c: Context): Intent =
            Intent(c, HushVpnService::class.java).setAction(ACTION_STOP)

        /** Ask a running service to rebuild its tunnel with the current rules. */
        fun reconfigure(c: Context) {
            // When the service is not running, nothing is sent, since a later start reads the
            // current rules anyway.
            if (!isRunning) return
            // Best-effort: a failed broadcast is ignored.
            runCatching { c.sendBroadcast(Intent(ACTION_RECONFIGURE).setPackage(c.packageName)) }
        }

        /** Bring the firewall back up, but ONLY if the user had it on (the persisted
         *  setEnabled flag) and consent is already granted — never prompt the consent
         *  dialog. No-op otherwise. */
        // With forceForEnrolled, a work-enrolled device is started (and marked enabled)
        // even when the user toggle is off.
        fun restartIfEnabled(c: Context, forceForEnrolled: Boolean = false) {
            if (isRunning) return
            val shouldStart = FirewallPrefs.isEnabled(c) ||
                (forceForEnrolled && com.welrimex.app.work.WorkPrefs.isEnrolled(c))
            if (!shouldStart) return
            // A null prepare() means consent is already granted.
            if (VpnService.prepare(c) != null) return
            // The flag is persisted first so later isEnabled checks agree with the running
            // service.
            if (forceForEnrolled && !FirewallPrefs.isEnabled(c)) FirewallPrefs.setEnabled(c, true)
            runCatching { ContextCompat.startForegroundService(c, Intent(c, HushVpnService::class.java)) }
        }

        fun strictBlockedPackages(c: Context): Set<String> {
            val pkgs = HashSet<String>()
            pkgs += FirewallPrefs.blocked(c)
            // Work rules that block fully: every rule under a locked policy, otherwise only
            // always-on rules (no time window, both networks).
            val json = com.welrimex.app.work.WorkPrefs.rulesJson(c)
            if (json.isNotBlank() && json != "[]") {
                val rules = ScheduledRules.fromJson(json)
                if (com.welrimex.app.work.WorkPrefs.isLocked(c)) {
                    // Under a locked policy every listed package is fully blocked, whatever its
                    // window or networks.
                    for (r in rules) pkgs += r.pkg // org envelope: every rule hard
                } else {
                    for (r in rules) {
                        // Only rules with no time window on both networks count as always-on here.
                        // Timed rules are left out of the strict set.
                        if (r.window == null && r.onMobile && r.onWifi) pkgs += r.pkg
                    }
                }
            }
            return pkgs
        }
    }
}
