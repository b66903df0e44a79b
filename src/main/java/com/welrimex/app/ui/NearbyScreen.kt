/*
 * Shows whether this phone is discoverable and lists nearby peers, reading every piece of state
 * from NearbyRepository flows and sending actions to NearbyController. To go discoverable, the
 * user edits a display name and taps the button. The permissions for the running Android version
 * are checked first; if any are missing, the system dialog is shown, and its callback starts
 * discovery once the required permissions are granted. Each peer row merges the peer with its
 * connection state and its saved, verified and changed flags. Tapping a row opens the chat, starts
 * a connection, or does nothing while a connection is pending. An animated ring graphic sits above
 * the list.
 */
package com.welrimex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.nearby.model.PeerTransport
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.StatusChip

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyScreen(onOpenThread: (threadId: String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Each collected flow recomposes the screen on every emission, so the list, the button section
    // and the row badges follow repository changes without any manual refresh.
    val peers by NearbyRepository.peers.collectAsState()
    val connections by NearbyRepository.connections.collectAsState()
    val discoverable by NearbyRepository.isDiscoverable.collectAsState()
    val localName by NearbyRepository.localDisplayName.collectAsState()
    val savedHushpals by NearbyRepository.savedHushpals.collectAsState()
    val verifiedIds by NearbyRepository.verifiedIdentities.collectAsState()
    val changedIds by NearbyRepository.identityChanged.collectAsState()
    // The name is seeded only once, because remember has no key, so later changes to
    // localDisplayName do not overwrite what the user typed. A blank stored name falls back to the
    // device model, or to "Me" if that is null.
    var name by remember { mutableStateOf(localName.ifBlank { Build.MODEL ?: "Me" }) }

    // Only the Bluetooth or location permissions decide whether discovery starts;
    // POST_NOTIFICATIONS is filtered out, so refusing notifications does not block it. A
    // permission missing from the result map counts as denied, because the check is result[it] ==
    // true.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = nearbyPermissions()
            .filterNot { it == Manifest.permission.POST_NOTIFICATIONS } // optional
            .all { result[it] == true }
        // The name field may be emptied after seeding, so ifBlank guarantees that a non-blank name
        // reaches startDiscoverable.
        if (granted) NearbyController.startDiscoverable(context, name.ifBlank { "Me" })
    }

    Scaffold(topBar = { HushTopBar("Discover", onBack = onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ScanningHero() }

            // The discoverable flag swaps the whole middle section: the stop button while
            // advertising, and the name field with the start button otherwise.
            if (discoverable) {
                item {
                    Text(
                        "You and who you're talking to are the only ones who can read it — " +
                            "the encryption key is created on your phone. Over Bluetooth and your shared Wi-Fi.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { NearbyController.stopDiscoverable(context) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.CloudOff, null)
                        Spacer(Modifier.size(8.dp))
                        Text("Stop being discoverable")
                    }
                }
            } else {
                item {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) {
                        StatusChip("Offline · on-device", Color(0xFF4CAF50))
                        StatusChip("E2E encrypted", Color(0xFF2196F3))
                    }
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Your name on this phone") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    Button(
                        onClick = {
                            val perms = nearbyPermissions()
                            if (perms.all { hasPerm(context, it) }) {
                                NearbyController.startDiscoverable(context, name.ifBlank { "Me" })
                            } else {
                                permLauncher.launch(perms)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Make discoverable")
                    }
                }
            }

            item {
                Text("Nearby peers", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            if (peers.isEmpty()) {
                item {
                    Text("Make this phone discoverable to find nearby devices on the same Wi-Fi.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Rows are keyed by peer id so each row keeps its identity as the list reorders;
                // ids must be distinct, since LazyColumn rejects duplicate keys.
                items(peers, key = { it.id }) { peer ->
                    val state = connections[peer.id]?.state
                    PeerRow(
                        peer = peer,
                        state = state,
                        saved = savedHushpals.containsKey(peer.id),
                        verified = peer.id in verifiedIds,
                        changed = peer.id in changedIds,
                        onSaveToggle = {
                            if (peer.id in savedHushpals) NearbyRepository.removeHushpal(peer.id)
                            else NearbyRepository.saveHushpal(peer.id, peer.name)
                        },
                    ) {
                        // Tapping a row opens the chat when the peer is connected, and connects
                        // to it when it is not (yet) connected.
                        when (state) {
                            // The chat thread id is derived from the peer id, so the same peer
                            // always opens the same thread.
                            PeerState.CONNECTED -> onOpenThread(NearbyChat.threadId(peer.id))
                            // Taps while a connection is pending are ignored, so repeated taps do
                            // not start a second attempt; ERROR and null both reach connect.
                            PeerState.CONNECTING -> {}
                            else -> NearbyController.connect(peer.id)
                        }
                    }
                }
            }
        }
    }
}

/** Animated "scanning" hero with expanding rings. */
@Composable
private fun ScanningHero() {
    val primary = MaterialTheme.colorScheme.primary
    // t climbs linearly from 0 to 1 every 1800 ms and then jumps back to 0 (Restart), driving all
    // three rings from one clock.
    val t by rememberInfiniteTransition(label = "scan").animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(modifier = Modifier.size(120.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The rings are sized from the smaller side of the canvas, which is 60 dp for this
                // 120 dp box, so they never draw past its edge.
                val maxR = size.minDimension / 2f
                for (i in 0 until 3) {
                    // The three rings are offset by a third of a cycle each, and the modulo wraps
                    // them. At t = 0.5 the phases are 0.5, 0.833 and 0.167, giving radii of half,
                    // five-sixths and one-sixth of maxR. Alpha falls as 0.45 × (1 − p), so a ring
                    // fades to about 0.075 near full size before restarting at the centre.
                    val p = (t + i / 3f) % 1f
                    drawCircle(
                        color = primary.copy(alpha = 0.45f * (1f - p)),
                        radius = maxR * p,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
            // The tinted disc is drawn after the Canvas, so it sits on top of the ring centre and
            // hides the smallest rings behind the icon.
            Box(
                modifier = Modifier.size(56.dp).background(primary.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.BluetoothSearching, null,
                    modifier = Modifier.size(28.dp), tint = primary)
            }
        }
        Text("Scanning nearby…", fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
        Text("Over Bluetooth and your shared Wi-Fi — no data used.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun PeerRow(
    peer: Peer,
    state: PeerState?,
    saved: Boolean,
    verified: Boolean,
    changed: Boolean,
    onSaveToggle: () -> Unit,
    onClick: () -> Unit,
) {
    val onWifi = peer.transport == PeerTransport.WIFI
    // Wi-Fi peers get a fixed label; for any other transport, signalStrength is mapped to a
    // distance band by signalLabel.
    val base = if (onWifi) "On your Wi-Fi" else signalLabel(peer.signalStrength)
    // Changed is tested before verified, so a peer flagged both ways shows only the warning.
    val verifyTag = when {
        changed -> " · ⚠ security code changed"
        verified -> " · ✓ verified"
        else -> ""
    }
    ListRowTile(
        title = peer.name,
        subtitle = "$base$verifyTag",
        icon = if (onWifi) Icons.Filled.Wifi else Icons.Filled.Person,
        onClick = onClick,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The star has its own clickable that runs onSaveToggle, separate from the row's
                // onClick, which connects or opens the chat.
                Icon(
                    if (saved) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (saved) "Saved as Hushpal" else "Save as Hushpal",
                    modifier = Modifier.size(22.dp).clickable(onClick = onSaveToggle),
                    tint = if (saved) MaterialTheme.colorScheme.primary
                           else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.size(12.dp))
                // The trailing badge mirrors the tap behaviour in NearbyScreen. ERROR shows
                // "retry", and a null or any other state shows "Connect"; both of those lead to
                // connect on tap.
                when (state) {
                    PeerState.CONNECTED -> StatusChip("chat", Color(0xFF4CAF50))
                    PeerState.CONNECTING -> StatusChip("connecting", Color(0xFFFFA726))
                    PeerState.ERROR -> StatusChip("retry", Color(0xFFFF5252))
                    else -> Text("Connect", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge)
                }
            }
        },
    )
}

/**
 * Values nearer zero count as stronger, and each threshold is an inclusive lower bound: −60 gives
 * strong, −75 gives good, −88 gives weak, and −89 or lower gives faint.
 */
private fun signalLabel(rssi: Int): String = when {
    rssi >= -60 -> "Very close · strong signal"
    rssi >= -75 -> "Nearby · good signal"
    rssi >= -88 -> "A bit far · weak signal"
    else -> "Far · faint signal"
}

/**
 * The branches are ordered from the newest API level down, so Android 13+ gets the three Bluetooth
 * permissions plus notifications, Android 12 gets the Bluetooth ones only, and older versions ask
 * for fine location instead.
 */
private fun nearbyPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * Any result other than PERMISSION_GRANTED counts as missing, which sends the start button through
 * the permission launcher.
 */
private fun hasPerm(context: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
