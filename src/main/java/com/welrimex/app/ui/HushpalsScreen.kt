package com.welrimex.app.ui

import android.util.Base64
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.LocalIdentity
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.crypto.PeerIdentity
import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.MonogramAvatar
import com.welrimex.app.ui.components.StatusChip
import com.welrimex.app.ui.components.Tile

/**
 * Lists your saved Hushpals, sorted by name, with their verification status,
 * and lets you message, rename or remove them.
 */
@Composable
fun HushpalsScreen(onBack: () -> Unit, onMessage: (String) -> Unit) {
    val hushpals = NearbyRepository.savedHushpals.collectAsState().value
    // peerId -> base64 identity key of each verified peer.
    val verified = NearbyRepository.verifiedIdentities.collectAsState()
    // peerIds whose identity key changed since a pin was set — a loud warning, and
    // the escape hatch to re-accept (trust the new code) is only shown for these.
    val changedIds = NearbyRepository.identityChanged.collectAsState()
    val peers = NearbyRepository.peers.collectAsState().value
    // Connected peers by id; a connected Hushpal without a matching key reads as not yet confirmed.
    val connections = NearbyRepository.connections.collectAsState()
    // Set so the per-card nearby check is a membership lookup.
    val nearbyIds = remember(peers) { peers.map { it.id }.toSet() }
    // Case-insensitive order, re-sorted only when the saved map changes.
    val sorted = remember(hushpals) { hushpals.values.sortedBy { it.name.lowercase() } }

    // Holds the Hushpal being renamed; null means no dialog. The same holds for removal below.
    val renamingState = remember { mutableStateOf<Hushpal?>(null) }
    var renaming by renamingState
    val removingState = remember { mutableStateOf<Hushpal?>(null) }
    var removing by removingState

    Scaffold(topBar = { HushTopBar("Hushpals", onBack) }) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = HushpalsLazyListContent(sorted, nearbyIds, onMessage, verified, changedIds, connections, renamingState, removingState),
        )
    }

    renaming?.let { target ->
        val text = remember(target.peerId) { mutableStateOf(target.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = { TextButton(onClick = RenameConfirmAction(target, text, renamingState)) { Text("Save") } },
            dismissButton = { TextButton(onClick = RenameCancelAction(renamingState)) { Text("Cancel") } },
            title = { Text("Name this Hushpal") },
            text = {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = RenameTextChange(text),
                    singleLine = true,
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    removing?.let { target ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    NearbyRepository.removeHushpal(target.peerId)
                    removing = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
            title = { Text("Remove ${target.name}?") },
            text = { Text("Remove Hushpal") },
        )
    }
}

/** Green = confirmed; amber = present but unconfirmed; red = identity changed. */
private val OK_GREEN = Color(0xFF4CAF50)
private val WARN_AMBER = Color(0xFFFFA726)
private val DANGER_RED = Color(0xFFFF5252)

@Composable
internal fun HushpalCard(
    hushpal: Hushpal,
    liveKey: String?,
    changed: Boolean,
    nearby: Boolean,
    connected: Boolean,
    onMarkVerified: () -> Unit,
    onTrustNewCode: () -> Unit,
    onMessage: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
) {
    // Key-pinning alone is NOT genuine verification — an in-range MITM could pin
    // their own key — so a pinned but unconfirmed peer reads as key-pinned and awaits comparison.
    val confirmed = hushpal.idPub != null && liveKey == hushpal.idPub
    // Identity-changed warning wins over everything (a changed key is the loudest signal).
    val (statusLabel, statusColor) = when {
        // Branch order is the rule. A connected peer whose live key doesn't match the pin reads
        // amber even if it was verified in person, because that check comes before
        // manuallyVerified.
        changed -> "Security code changed" to DANGER_RED
        confirmed -> "Verified" to OK_GREEN
        // Connected but the live key doesn't match a pin — awaiting confirmation, NOT "verified".
        connected -> "Identity not confirmed" to WARN_AMBER
        // Stored shield (not currently connected): only green if the user confirmed it.
        hushpal.manuallyVerified -> "Verified in person" to OK_GREEN
        // A pin alone gets the neutral primary colour, never green.
        hushpal.idPub != null -> "Saved · key pinned" to MaterialTheme.colorScheme.primary
        else -> "Unverified" to WARN_AMBER
    }
    // Safety number from our key and theirs — the live key when the code changed,
    // else the stored one — to cross-read with them in person and catch a MITM.
    val theirKey = if (changed) liveKey ?: hushpal.idPub else hushpal.idPub ?: liveKey
    // Read once for the lifetime of this card's composition; a later change to the local key is
    // not picked up here.
    val mine = remember { LocalIdentity.identityPublicKey }
    // Recomputed only when either key changes, not on every recomposition.
    val safetyCode = remember(theirKey, mine) {
        val theirs = theirKey?.let {
            // Base64.decode throws IllegalArgumentException on bad input; runCatching turns that
            // into null.
            runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull()
        }
        // No number is shown unless their key decodes and we have a key of our own. A malformed
        // key then falls through to the "No security code yet" text rather than failing.
        if (theirs != null && mine.isNotEmpty()) PeerIdentity.safetyNumber(mine, theirs) else null
    }
    Tile(spacing = 12.dp) {
        // Tapping the name/avatar/presence header opens the message thread.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Message ${hushpal.name}", role = Role.Button, onClick = onMessage),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MonogramAvatar(hushpal.name)
            Spacer(Modifier.width(12.dp))
            // Takes the leftover width, so a long name ellipsizes instead of pushing the chip and
            // icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    hushpal.name,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    if (nearby) "Nearby now" else "Not nearby",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            StatusChip(statusLabel, statusColor)
            Spacer(Modifier.width(8.dp))
            // A chat bubble = Message.
            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
        // The explanation under the number switches to a warning when the code changed.
        if (safetyCode != null) {
            Text("Security code", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(safetyCode, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
            Text(
                if (changed) "This is a NEW code and won't match the one you trusted before. Only accept it if you know they reinstalled Welrimex — otherwise it could be someone impersonating them."
                else "This number is the SAME on both your phones when you're really connected to each other. Read it aloud together — if it matches theirs, you're talking to the real person. Then mark verified.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "No security code yet — connect to this contact while both phones run Nearby to exchange identities.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // There is no else branch, so neither button appears for an unpinned peer. Once
            // verified in person, "Mark verified" is hidden unless the code changes.
            when {
                // Changed-key state: the one place "trust new code" is offered. It is
                // NOT "verified" — labelled as accepting a changed code.
                changed -> TextButton(onClick = onTrustNewCode) { Text("Trust new code") }
                // Offer the comparison whenever we have a key to read and it isn't yet
                // confirmed in person.
                hushpal.idPub != null && !hushpal.manuallyVerified ->
                    TextButton(onClick = onMarkVerified) { Text("Mark verified") }
            }
            TextButton(onClick = onRename) { Text("Rename") }
            // Pushes Remove to the far edge, away from Rename.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}
