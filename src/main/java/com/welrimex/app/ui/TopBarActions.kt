/*
 * Renders the chat top bar's trailing actions from the peer's connection state. chatTopBarActions
 * packs the screen's context, permission launcher, scope, snackbar, clipboard and flag setter into
 * a TopBarActions holder, then invokes it with its own RowScope receiver. The holder shows a
 * location button only while the peer is CONNECTED. That button's click builds a ShareTrailAction
 * from the same values, and the holder always ends with a status chip.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.ui.components.StatusChip
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.chatTopBarActions(
    peerState: PeerState,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    peerId: String,
    peerName: String,
    snackbar: SnackbarHostState,
    clipboard: ClipboardManager,
    awaitingLocationPermissions: () -> Boolean,
    onAwaitLocationPermissions: (Boolean) -> Unit,
) = TopBarActions(peerState, context, locationPermissionLauncher, scope, peerId, peerName, snackbar, clipboard, onAwaitLocationPermissions)(this)

// Top-bar actions: the share-trail button while connected, then the peer's
// status chip.
private class TopBarActions(
    private val state: PeerState,
    private val context: Context,
    private val locPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val peerId: String,
    private val name: String,
    private val snackbar: SnackbarHostState,
    private val clipboard: ClipboardManager,
    private val setAwaiting: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(actions: RowScope) {
        // With any state other than CONNECTED, the button is not shown, so this bar offers no
        // share.
        if (state == PeerState.CONNECTED) {
            // A new handler is built on each composition and captures the current peerId and name.
            IconButton(
                onClick = ShareTrailAction(context, locPermLauncher, scope, peerId, name, snackbar, clipboard, setAwaiting),
            ) { Icon(Icons.Filled.LocationOn, contentDescription = "Share my location") }
        }
        // stateChip maps the state to a label and color pair, which is destructured here for the
        // chip.
        val (label, color) = stateChip(state)
        StatusChip(text = label, color = color, modifier = Modifier.padding(end = 12.dp))
    }
}
