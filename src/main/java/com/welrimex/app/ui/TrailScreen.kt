/*
 * Builds the Trail Saver screen in Compose. TrailScreen collects the recording, share, follow and
 * saved-trail flows from TrailStore and the saved hushpal names from NearbyRepository, then passes
 * them with a location-permission launcher into a LazyColumn. withLocation runs an action at once
 * when fine location is already granted; otherwise it parks the action in pendingAction, and the
 * launcher callback in TrailScreen runs it after the grant. SharingCard and FollowView each poll a
 * live endpoint in a loop tied to a token. FollowView also ticks a one-second clock so statusChip
 * and lastSeenLine, both built on ageMs, count ages up between polls, and Breadcrumb draws the
 * points as a scaled polyline.
 */
package com.welrimex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.StatusChip
import com.welrimex.app.ui.components.Tile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Status colours shared by the sharing header, the follow badge and freshness line, and the live
 * end dot in Breadcrumb.
 */
private val OK_GREEN = Color(0xFF4CAF50)
private val WARN_AMBER = Color(0xFFFFA726)
private val DANGER_RED = Color(0xFFFF5252)
// Muted grey used for the "ended" state.
private val MaterialThemeMutedFallback = Color(0xFF9098A2)

@Composable
fun TrailScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // RecordingItem reads recording.value itself, so the State holder rather than its current
    // value is handed down.
    val recording = TrailStore.recording.collectAsState()
    val share = TrailStore.share.collectAsState()
    val follow = TrailStore.follow.collectAsState()
    val saved = TrailStore.savedTrails.collectAsState()
    val hushpals = NearbyRepository.savedHushpals.collectAsState()
    val scope = rememberCoroutineScopeCompat()

    // Remembered without keys, so the entitlement is read once when the screen enters composition.
    // ShareStarter's branch-local state depends on this value not changing while the screen is
    // shown.
    val premium = remember { Entitlement.isUnlocked(context, "trail") }
    // Starts as null; the permission callback writes a message here when fine location is refused.
    val status = remember { mutableStateOf<String?>(null) }

    // Pending action to run the moment the permission grant lands, so the first tap works.
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result is judged only on fine location, so refusing notifications on Android 13+ still
    // lets the parked action run.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            pendingAction.value?.invoke()
        } else {
            status.value = "Location permission is needed to record or share a trail."
        }
        // Cleared on both grant and refusal, so a stale action cannot fire on some later,
        // unrelated permission result.
        pendingAction.value = null
    }

    // The list's item content is built by TrailScreenContent from every state and handle gathered
    // above.
    Scaffold(topBar = { HushTopBar("Trail Saver", onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = TrailScreenContent(recording, context, status, permLauncher, pendingAction, share, premium, scope, hushpals, follow, saved),
        )
    }
}

/**
 * Run [action] after the location permission is granted (or immediately if
 * already granted). [pendingAction] is set so the permission callback can run
 * [action] on the first tap.
 */
internal fun withLocation(
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // Checked on every call, so revoking the permission in settings sends the next tap back
    // through the launcher.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        action()
    } else {
        // The action must be stored before launching, because the grant arrives later in the
        // launcher callback. A second call made before that result replaces the earlier parked
        // action.
        pendingAction.value = action
        launcher.launch(locationPermissions())
    }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older versions
 * ask for fine location alone.
 */
private fun locationPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

@Composable
internal fun ShareStarter(
    isPremium: Boolean,
    hushpalNames: List<String>,
    onStart: (String) -> Unit
) {
    // Holds the share label; tapping a hushpal row or typing both write here, and the latest write
    // wins.
    val label = remember { mutableStateOf("") }
    Text(
        if (isPremium) "Share your live location for up to 24 hours with people you trust."
        else "Share your live location for up to 1 hour. Get Trail Saver for longer shares + more followers.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    if (hushpalNames.isNotEmpty()) {
        Text("Who's it for? (optional)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // At most six saved names are offered. Tapping one replaces whatever label was typed.
        hushpalNames.take(6).forEach { pal ->
            ListRowTile(title = pal, icon = Icons.Filled.Person, showChevron = true, onClick = { label.value = pal })
        }
    }
    OutlinedTextField(
        value = label.value,
        onValueChange = { label.value = it.take(60) },
        label = { Text("What is this for? (optional)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    // The label is trimmed before it is passed on, and a blank label is allowed.
    Button(onClick = { onStart(label.value.trim()) }, modifier = Modifier.fillMaxWidth()) { Text("Start sharing") }
    if (!isPremium) {
        // State is created inside this branch. That is stable because `isPremium` is remembered by
        // the caller and does not change for the screen's lifetime.
        val ctx = LocalContext.current
        // This scope belongs to the composition, so leaving the screen cancels a checkout start
        // that is still running.
        val upsellScope = rememberCoroutineScope()
        val busy = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf<String?>(null) }
        OutlinedButton(
            onClick = {
                busy.value = true
                err.value = null
                upsellScope.launch {
                    // busy disables the button from the tap until completion, which blocks double
                    // launches. finally re-enables it on success, failure or cancellation.
                    try {
                        startShare(ctx, busy, err)
                    } catch (e: Exception) {
                        // Used when the exception carries no message of its own.
                        err.value = e.message ?: "Couldn't start checkout."
                    } finally {
                        busy.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) {
            Text(if (busy.value) "Starting\u2026" else "Get Trail Saver \u2014 longer shares + more followers")
        }
        err.value?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun FollowStarter(onFollow: (code: String, label: String) -> Unit) {
    // Both fields live only in this composable's remembered state, so leaving the screen clears
    // them.
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    Tile(spacing = 10.dp) {
        Text(
            "Have a follow code from someone? Enter it to see their live journey.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        OutlinedTextField(
            value = code.value,
            onValueChange = FollowCodeInput(code),
            label = { Text("Follow code (6 letters)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = FollowNameInput(name),
            label = { Text("Who is it? (optional, local only)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Button(
            onClick = FollowSubmit(onFollow, code, name),
            enabled = followCode(code).length == 6,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Start following") }
    }
}

@Composable
internal fun SharingCard(state: TrailStore.ShareState, action: () -> Unit) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on ownerToken, so starting a new share begins with an empty follower list instead of
    // the previous share's list.
    val followersKey = state.ownerToken
    val followers = androidx.compose.runtime.remember(followersKey) {
        androidx.compose.runtime.mutableStateOf(listOf<TrailApi.Follower>())
    }
    // Polls every 20 s off the main thread. A null result keeps the last known list. The loop is
    // cancelled when ownerToken changes or the card leaves composition.
    androidx.compose.runtime.LaunchedEffect(state.ownerToken) {
        while (true) {
            val live: TrailApi.Live? = withContext(Dispatchers.IO) { sharingLive(context, state) }
            live?.let { followers.value = it.followers }
            delay(20_000)
        }
    }

    Text("You're sharing live", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = OK_GREEN)
    if (state.label.isNotBlank()) Text("With: ${state.label}", style = MaterialTheme.typography.bodyMedium)
    Text(
        "Give this code to your contact so they can follow you:",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Text(
        state.code,
        style = MaterialTheme.typography.headlineMedium,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary
    )
    // fmtClock shows the expiry as device-local HH:mm.
    Text(
        "Expires ${fmtClock(state.expiresAt)} · a notification shows the whole time.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )

    if (followers.value.isNotEmpty()) {
        Text(
            "Following you (${followers.value.size}):",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        followers.value.forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    f.nickname.ifBlank { "Follower" },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Removal is optimistic: the row disappears at once and the network call follows
                // in the card's scope.
                TextButton(onClick = {
                    val fid = f.id
                    followers.value = followers.value.filterNot { it.id == fid }
                    scope.launch {
                        // A failed removal puts the follower back and says so.
                        if (!kickFollowerAction(state, fid)) {
                            // A restored follower is appended, so it can come back at the end of
                            // the list rather than in its old place.
                            followers.value = followers.value + f
                            showToast(context, "Couldn't remove ${f.nickname.ifBlank { "follower" }}")
                        }
                    }
                }) { Text("Remove") }
            }
        }
    } else {
        Text(
            "No one is following yet.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth()) { Text("Stop sharing now", color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun FollowView(state: TrailStore.FollowState, onStopFollowing: () -> Unit) {
    val context = LocalContext.current
    val token = state.token
    // These three states are keyed on token, so switching to another followed trail resets the
    // data, fetch time and reachability.
    val live = androidx.compose.runtime.remember(token) { androidx.compose.runtime.mutableStateOf<TrailApi.Live?>(null) }
    // Wall-clock millis when `live` was last refreshed from the network. Ages are computed
    // as (server-reported age-at-fetch) + (local time elapsed since this fetch) so our own
    // clock's drift against the server doesn't matter.
    val fetchedLocalAt = androidx.compose.runtime.remember(token) { mutableLongStateOf(0L) }
    // False while the poller's last fetch returned nothing.
    val reachable = androidx.compose.runtime.remember(token) { androidx.compose.runtime.mutableStateOf(true) }

    // Polls every 15 s. A failed fetch only sets reachable to false and keeps live, so the last
    // known trail stays drawn.
    androidx.compose.runtime.LaunchedEffect(state.token) {
        while (true) {
            val res = withContext(Dispatchers.IO) { followViewLive(context, state) }
            if (res != null) {
                live.value = res
                fetchedLocalAt.longValue = System.currentTimeMillis()
                reachable.value = true
            } else {
                reachable.value = false
            }
            delay(15_000)
        }
    }
    // Tick wall-clock once a second so ages visibly count up between polls.
    val nowTick = androidx.compose.runtime.remember { mutableLongStateOf(System.currentTimeMillis()) }
    androidx.compose.runtime.LaunchedEffect(token) {
        while (true) {
            nowTick.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }

    Tile(spacing = 10.dp) {
        // Example: a fetch reporting a 40 s age, taken 25 s ago, gives 65 s, so the chip shows
        // "delayed" in amber.
        val (badge, badgeColor) = statusChip(live.value, fetchedLocalAt.longValue, nowTick.longValue, reachable.value)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.label.ifBlank { "Live trail" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            StatusChip(badge, badgeColor)
        }
        // A local snapshot so the null check and the points access below see the same value.
        val l = live.value
        if (l != null && l.points.isNotEmpty()) {
            Breadcrumb(l.points, live = true)
        } else {
            Text(
                "Waiting for the first location…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        val (freshness, freshnessColor) = lastSeenLine(live.value, fetchedLocalAt.longValue, nowTick.longValue, reachable.value)
        Text(freshness, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, color = freshnessColor)
        // The maps button appears only when there is a point, and it opens the most recent one.
        if (l != null && l.points.isNotEmpty()) {
            val lp = l.points.last()
            OutlinedButton(
                onClick = FollowViewOpenMaps(context, lp),
                modifier = Modifier.fillMaxWidth(),
                content = OpenTheirLocationInMapsLabel,
            )
        }
        OutlinedButton(onClick = onStopFollowing, modifier = Modifier.fillMaxWidth(), content = StopFollowingLabel)
    }
}

/** Server-authoritative age, advanced by local elapsed time. */
private fun ageMs(live: TrailApi.Live?, fetchedLocalAt: Long, now: Long): Long? {
    // Returns null when there is no data or no post yet, or when either timestamp is non-positive;
    // callers treat null as "waiting".
    val l = live ?: return null
    val lastPostAt = l.lastPostAt ?: return null
    if (lastPostAt <= 0 || l.serverNow <= 0) return null
    // Example: serverNow 100_000 and lastPostAt 70_000 give 30_000; fetched 10_000 ms ago gives
    // 40_000. Both terms are clamped at zero, so a skewed or backward-set clock cannot give a
    // negative age.
    return (l.serverNow - lastPostAt).coerceAtLeast(0) + (now - fetchedLocalAt).coerceAtLeast(0)
}

/** Distinct status badge: offline wins over everything; otherwise delayed/no-signal relative to the last post. */
private fun statusChip(live: TrailApi.Live?, fetchedLocalAt: Long, now: Long, reachable: Boolean): Pair<String, Color> {
    // The order matters: unreachable beats ended, ended beats missing data, and only then is the
    // age bucketed.
    if (!reachable) return "offline" to DANGER_RED
    if (live?.status == "ended") return "ended" to MaterialThemeMutedFallback
    val age = ageMs(live, fetchedLocalAt, now) ?: return "waiting" to WARN_AMBER
    // Below 60 s is live, below 5 min is delayed, and anything older is no signal. For example,
    // 120_000 ms reads "delayed".
    return when {
        age < 60_000 -> "live" to OK_GREEN
        age < 300_000 -> "delayed" to WARN_AMBER
        else -> "no signal" to DANGER_RED
    }
}

/** Human-readable freshness line for the followed trail. */
private fun lastSeenLine(live: TrailApi.Live?, fetchedLocalAt: Long, now: Long, reachable: Boolean): Pair<String, Color> {
    // Same order and thresholds as statusChip, plus a separate message when nothing has been
    // fetched yet.
    if (!reachable) return "Can't reach the server — check your own connection and try again." to DANGER_RED
    if (live == null) return "Connecting…" to WARN_AMBER
    if (live.status == "ended") return "Sharing has ended." to MaterialThemeMutedFallback
    val age = ageMs(live, fetchedLocalAt, now) ?: return "Waiting for their first location…" to WARN_AMBER
    val ago = humanAge(age)
    return when {
        // Within the fresh band, the last two points decide between stopped and moving.
        age < 60_000 -> if (isStopped(live.points)) "Stopped here · updated $ago ago" to OK_GREEN
                        else "On the move · updated $ago ago" to OK_GREEN
        age < 300_000 -> "No update for $ago — they may have paused or briefly lost signal." to WARN_AMBER
        else -> "⚠ No signal for $ago — last known position shown. This is NOT confirmation they're okay." to DANGER_RED
    }
}

/** True when the last two consecutive points are within 25 m. */
private fun isStopped(points: List<TrailApi.Point>): Boolean {
    // With fewer than two points there is nothing to compare, so the person counts as moving.
    if (points.size < 2) return false
    return metersBetween(points[points.size - 1], points[points.size - 2]) < 25.0
}

// Equirectangular approximation of the distance in metres.
private fun metersBetween(a: TrailApi.Point, b: TrailApi.Point): Double {
    // One degree of latitude is about 111_320 m, and longitude degrees shrink by the cosine of the
    // mean latitude. Example: a 0.0001° latitude change is about 11.1 m, below 25 m, so the person
    // counts as stopped.
    val latM = (a.lat - b.lat) * 111_320.0
    val lngM = (a.lng - b.lng) * 111_320.0 * Math.cos(Math.toRadians((a.lat + b.lat) / 2))
    return Math.hypot(latM, lngM)
}

private fun humanAge(ms: Long): String {
    // Integer division truncates. Example: 3_725_000 ms is 3725 s, which gives "1h 2m".
    val s = ms / 1000
    return when {
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m"
        else -> "${s / 3600}h ${(s % 3600) / 60}m"
    }
}

/**
 * Minimal trail-map: just a polyline + endpoint dots. No map tiles.
 * `live` tints the end dot green instead of the theme primary.
 */
@Composable
internal fun Breadcrumb(points: List<TrailApi.Point>, live: Boolean = false) {
    // Theme colours are read here because the Canvas draw block is not composable and cannot read
    // MaterialTheme.
    val primary = MaterialTheme.colorScheme.primary
    val endColor = if (live) OK_GREEN else MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f)
    // A single point also lands here, so FollowView shows this text until a second point arrives.
    if (points.size < 2) {
        Text("No points yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        var minLat = Double.MAX_VALUE; var minLng = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE; var maxLng = -Double.MAX_VALUE
        for (p in points) {
            if (p.lat < minLat) minLat = p.lat
            if (p.lat > maxLat) maxLat = p.lat
            if (p.lng < minLng) minLng = p.lng
            if (p.lng > maxLng) maxLng = p.lng
        }
        // The 1e-7 floor prevents division by zero when every point shares a latitude or a
        // longitude. Such points then sit on the bottom or left edge of the box.
        val latSpan = (maxLat - minLat).takeIf { it > 1e-7 } ?: 1e-7
        val lngSpan = (maxLng - minLng).takeIf { it > 1e-7 } ?: 1e-7
        val pad = 16f
        // The two axes are scaled independently, so the trail is stretched to fill the box rather
        // than kept at its true proportions.
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        // Latitude is flipped with 1 - fraction because canvas y grows downward while north grows
        // upward.
        fun px(p: TrailApi.Point) = Offset(
            pad + ((p.lng - minLng) / lngSpan).toFloat() * w,
            pad + (1f - ((p.lat - minLat) / latSpan).toFloat()) * h
        )
        // The crosshair marks the centre of the canvas, not the centre of the trail.
        drawLine(gridColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), strokeWidth = 1f)
        drawLine(gridColor, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), strokeWidth = 1f)
        val path = Path()
        points.forEachIndexed { i, p ->
            val o = px(p)
            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
        }
        drawPath(path, color = primary, style = Stroke(width = 4f))
        // The end dot is drawn after the path so it sits on top of the line.
        drawCircle(endColor, radius = 7f, center = px(points.last()))
        // Start dot, plain and muted.
        drawCircle(gridColor, radius = 5f, center = px(points.first()))
    }
}

/**
 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The time is
 * shown in the device's default time zone.
 */
internal fun fmtClock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

@Composable
private fun rememberCoroutineScopeCompat(): CoroutineScope = rememberCoroutineScope()

/**
 * Plain write and read wrappers over MutableState, with no validation of their own.
 */
internal fun setTrailStatus(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setShareBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShareError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setFollowCode(s: MutableState<String>, v: String) { s.value = v }
internal fun setFollowName(s: MutableState<String>, v: String) { s.value = v }
internal fun followCode(s: MutableState<String>): String = s.value
internal fun followName(s: MutableState<String>): String = s.value

/**
 * Applies the TrailItemContent lambda to this item scope. Because recording.value is read here, a
 * change in the recording recomposes this item.
 */
@Composable
internal fun LazyItemScope.RecordingItem(
    recording: State<TrailStore.Recording?>,
    context: Context,
    status: MutableState<String?>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingAction: MutableState<(() -> Unit)?>,
) = TrailItemContent(recording.value, context, status, permLauncher, pendingAction)(this)

/** The trail list's fixed items and button labels. */
internal object TrailScreenSingletons {
    val topSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val recordSectionItem: @Composable LazyItemScope.() -> Unit = { RecordATrailSectionLabel() }
    val trailSaverTileItem: @Composable LazyItemScope.() -> Unit = { TrailSaverTile() }
    val shareSectionItem: @Composable LazyItemScope.() -> Unit = { ShareLiveLocationSectionLabel() }
    val followSectionItem: @Composable LazyItemScope.() -> Unit = { FollowSomeoneTrailSectionLabel() }
    val savedSectionItem: @Composable LazyItemScope.() -> Unit = { SavedTrailsSectionLabel() }
    val openInMapsButtonLabel: @Composable RowScope.() -> Unit = OpenInMapsLabel
    val shareGpxLabel: @Composable RowScope.() -> Unit = { Text("Share GPX") }
    val deleteTrailLabel: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}
