/*
 * Renders a one-to-one chat with a nearby peer in Compose, reading messages, connection state,
 * typing timestamps, saved hushpals and identity-change flags from NearbyRepository's state flows.
 * buildRows turns the thread into display rows (day headers, a "new messages" divider, messages
 * with tail flags), and the list scrolls to the last item when rows, the typing row or the
 * keyboard change. On open the screen tells NearbyController which thread is active and marks it
 * read. Trail sharing checks fine location first, requests it through an activity result launcher
 * when missing, then calls TrailShareInitiator and reports the outcome in a snackbar. A bottom
 * sheet offers reactions, reply, copy and delete for the message chosen in the list.
 */
package com.welrimex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.PeerState
import com.welrimex.app.trail.TrailShareInitiator
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.dayLabel
import com.welrimex.app.ui.components.green
import com.welrimex.app.ui.components.sameDay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The list order is the left-to-right order in the action sheet, and the tapped string is passed
 * unchanged to reactToMessage.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    peerId: String,
    onBack: () -> Unit,
    onOpenHushpals: () -> Unit = {},
) {
    val threads by NearbyRepository.messages.collectAsState()
    val peers by NearbyRepository.connections.collectAsState()
    val typingMap by NearbyRepository.typing.collectAsState()
    val hushpals by NearbyRepository.savedHushpals.collectAsState()
    val changed by NearbyRepository.identityChanged.collectAsState()

    // The threads map is keyed by peer id; an absent key gives an empty list, so rows is empty and
    // the hint box is shown instead of the list.
    val thread = threads[peerId].orEmpty()
    val conn = peers[peerId]
    // With no connection entry the peer counts as DISCOVERED, which stateChip labels "offline".
    val peerState = conn?.state ?: PeerState.DISCOVERED
    // The title falls back from the live connection name, to the saved hushpal name, to a generic
    // label.
    val name = conn?.name ?: hushpals[peerId]?.name ?: "Nearby user"

    // Sending is never gated on the link state.
    val canSend = true
    val identityChanged = peerId in changed

    val draft = remember { mutableStateOf("") }
    // Keyed on peerId, so a dismissed banner comes back when another peer is shown; the draft,
    // replyTo and actionsFor states below have no key and carry over a peerId change while this
    // composable stays in composition.
    var codeBannerDismissed by remember(peerId) { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf<ChatMessage?>(null) }
    var actionsFor by remember { mutableStateOf<ChatMessage?>(null) }
    // Stores the time ChatComposer reports through updateLastTyping; 0 means nothing has been
    // recorded yet.
    var lastTypingSentAt by remember { mutableLongStateOf(0L) }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Set just before a permission request is launched, so the launcher callback acts only on
    // results from a request this screen started.
    var awaitingLocationPermissions by remember { mutableStateOf(false) }

    // Snapshot where the "new messages" divider goes.
    val firstUnreadId = remember(peerId) {
        val lastRead = NearbyRepository.lastReadTs(peerId)
        NearbyRepository.messages.value[peerId].orEmpty()
            .firstOrNull { !it.fromMe && it.timeMs > lastRead }?.id
    }

    // Mark this thread active and read when it opens.
    LaunchedEffect(peerId) {
        NearbyController.setActiveThread(peerId)
        NearbyController.markRead(peerId)
    }
    // Keyed on peerId, so its cleanup runs when the screen leaves composition or switches peer,
    // and then runs again for the new peer.
    DisposableEffect(peerId, effect = ChatScreenDispose)

    // Auto-clear typing indicator after 4s.
    val typingTs = typingMap[peerId] ?: 0L
    var showTyping by remember { mutableStateOf(false) }
    // Each new typing timestamp cancels the previous run, so an earlier delay can't hide the
    // indicator while fresh typing events keep arriving. Example: a timestamp 1500 ms old shows
    // the indicator and hides it after 2500 ms; a zero timestamp or one at least 4000 ms old hides
    // it at once.
    LaunchedEffect(typingTs) {
        val now = System.currentTimeMillis()
        val age = now - typingTs
        if (typingTs <= 0L || age >= 4000L) {
            showTyping = false
        } else {
            showTyping = true
            delay(4000L - age)
            showTyping = false
        }
    }

    // Rebuilt only when the thread list or the divider id changes, not on typing or keyboard
    // changes.
    val rows = remember(thread, firstUnreadId) { buildRows(thread, firstUnreadId) }
    // Keep the newest item in view when rows, typing or the keyboard change.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Adds one index when showTyping is true, for the typing row chatRows appends. Example: 5 rows
    // plus typing gives 5; no rows and no typing gives -1, and the scroll below is skipped.
    val lastIndex = rows.size - 1 + if (showTyping) 1 else 0
    // imeBottom is a key, so opening or closing the keyboard scrolls the newest item back into
    // view.
    LaunchedEffect(rows.size, showTyping, imeBottom) {
        if (lastIndex >= 0) listState.animateScrollToItem(lastIndex)
    }

    val locationPermissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants ->
            if (!awaitingLocationPermissions) return@rememberLauncherForActivityResult
            awaitingLocationPermissions = false
            // Only the fine location grant decides the outcome; the notification permission asked
            // for on newer Android versions doesn't block the share.
            if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                startTrailShare(scope, context, peerId, name, snackbar, clipboard)
            } else {
                scope.launch { LocationPermissionSnackbar(snackbar) }
            }
        }

    Scaffold(
        topBar = {
            HushTopBar(
                title = name,
                onBack = onBack,
                actions = {
                    chatTopBarActions(
                        peerState = peerState,
                        context = context,
                        locationPermissionLauncher = locationPermissionLauncher,
                        scope = scope,
                        peerId = peerId,
                        peerName = name,
                        snackbar = snackbar,
                        clipboard = clipboard,
                        awaitingLocationPermissions = { awaitingLocationPermissions },
                        onAwaitLocationPermissions = { awaitingLocationPermissions = it },
                    )
                },
            )
        },
        bottomBar = {
            Column(modifier = Modifier.imePadding()) {
                // The reply preview sits above the composer only while replyTo is set; clearing it
                // from the preview sets replyTo back to null.
                replyTo?.let { reply ->
                    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                        ReplyPreview(
                            message = reply,
                            peerName = name,
                            onClear = { replyTo = null },
                        )
                    }
                }
                Surface(color = MaterialTheme.colorScheme.surface) {
                    // The composer gets the list state, scope and lastIndex with the draft, and
                    // reads and updates lastTypingSentAt and replyTo through the callbacks passed
                    // here.
                    ChatComposer(
                        peerState = peerState,
                        peerId = peerId,
                        canSend = canSend,
                        draft = draft,
                        lastIndex = lastIndex,
                        scope = scope,
                        listState = listState,
                        lastTypingSentAt = lastTypingSentAt,
                        updateLastTyping = { lastTypingSentAt = it },
                        replyTo = replyTo,
                        clearReply = { replyTo = null },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The banner shows while the repository flags this peer and it hasn't been dismissed;
            // dismissal lives only in remembered state and isn't written back to the repository.
            if (identityChanged && !codeBannerDismissed) {
                ChangedCodeBanner(
                    peerName = name,
                    onReview = onOpenHushpals,
                    onDismiss = { codeBannerDismissed = true },
                )
            }

            // The hint replaces the list only when there are no rows and no typing row to show.
            if (rows.isEmpty() && !showTyping) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val hint = when {
                        canSend -> "Say hi — messages are end-to-end encrypted and hop " +
                            "straight to their phone. No internet, no data."
                        peerState == PeerState.CONNECTING -> "Connecting…"
                        else -> "$name isn't nearby right now. " +
                            "You'll be able to message them once you're back in range."
                    }
                    Text(
                        hint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // The actions callback stores the chosen message in actionsFor, which opens
                    // the bottom sheet below.
                    chatRows(rows, thread, onMessageActions = { actionsFor = it }, showTyping)
                }
            }
        }
    }

    // The sheet exists only while actionsFor is non-null; each reaction and action is passed a
    // callback that sets it back to null to close the sheet.
    actionsFor?.let { target ->
        val dismiss = remember { { actionsFor = null } }
        ModalBottomSheet(
            onDismissRequest = dismiss,
            sheetState = rememberModalBottomSheetState(),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    REACTIONS.forEach { emoji ->
                        Text(
                            emoji,
                            modifier =
                                Modifier
                                    .padding(4.dp)
                                    .size(40.dp)
                                    .clickable { reactToMessage(target, emoji, peerId, { actionsFor = null }) },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
                // Reply hands the message to replyTo, which shows the preview above the composer,
                // and closes the sheet.
                SheetAction("Reply") { replyToMessage(target, { replyTo = it }, { actionsFor = null }) }
                SheetAction("Copy") { copyMessage(clipboard, target) { actionsFor = null } }
                SheetAction("Delete for me", danger = true) { deleteForMe(peerId, target, { actionsFor = null }) }
                androidx.compose.foundation.layout.Spacer(Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Runs the share in the given scope and turns each of the three result cases into a snackbar. When
 * the peer can't be reached, the invite code is copied to the clipboard before the message is
 * shown, so it can be handed over by other means and entered in Trail → Follow.
 */
private fun startTrailShare(
    scope: CoroutineScope,
    context: Context,
    peerId: String,
    name: String,
    snackbar: SnackbarHostState,
    clipboard: ClipboardManager,
) {
    scope.launch {
        when (val r = TrailShareInitiator.shareWith(context, peerId, name)) {
            is TrailShareInitiator.Result.Sent ->
                snackbar.showSnackbar("Sharing your live trail with $name.")
            is TrailShareInitiator.Result.NotReachable -> {
                clipboard.setText(AnnotatedString(r.code))
                snackbar.showSnackbar(
                    "Couldn't reach $name over Nearby. Invite code ${r.code} copied — " +
                        "they can enter it in Trail → Follow.",
                )
            }
            is TrailShareInitiator.Result.Failed -> snackbar.showSnackbar(r.error)
        }
    }
}

/**
 * Starts the share at once when fine location is already granted. Otherwise it sets the awaiting
 * flag before launching the request; without that order the launcher callback would discard the
 * result and the share would never start.
 */
internal fun onShareTrail(
    context: Context,
    locationPermissionLauncher:
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    peerId: String,
    name: String,
    snackbar: SnackbarHostState,
    clipboard: ClipboardManager,
    setAwaiting: (Boolean) -> Unit,
) {
    val hasLoc =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    if (hasLoc) {
        startTrailShare(scope, context, peerId, name, snackbar, clipboard)
    } else {
        setAwaiting(true)
        locationPermissionLauncher.launch(chatLocationPermissions())
    }
}

/**
 * Full-width text button for the sheet; danger switches the label to the theme's error color.
 */
@Composable
private fun SheetAction(
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            color =
                if (danger) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * A translucent red warning strip (14% alpha): tapping the row calls onReview, and the close
 * button calls onDismiss without triggering the row's click.
 */
@Composable
private fun ChangedCodeBanner(
    peerName: String,
    onReview: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(color = Color(0xFFFF5252).copy(alpha = 0.14f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = "Review $peerName's security code",
                    onClick = onReview,
                )
                .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = Color(0xFFFF5252),
            )
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "$peerName's security code changed",
                    color = Color(0xFFFF5252),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Could be a reinstall — or someone impersonating them. " +
                        "Tap to verify in person before you trust it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Dismiss")
            }
        }
    }
}

/**
 * Builds rows in one pass. A Day header goes before the first message and before each message on a
 * different day from the one before it; the Unread divider goes right before the message whose id
 * matches firstUnreadId. A message shows its tail when it is the last one, or when the next
 * message is from the other side, on another day, or at least 60 s later. Example: incoming
 * messages at 10:00:00, 10:00:30 and 10:01:40 give tails only on the second (70 s gap) and the
 * third (last).
 */
private fun buildRows(
    thread: List<ChatMessage>,
    firstUnreadId: String?,
): List<ChatRow> {
    // The capacity is only a starting size and leaves room for a few extra header and divider
    // rows.
    val out = ArrayList<ChatRow>(thread.size + 4)
    var prev: ChatMessage? = null
    thread.forEachIndexed { i, m ->
        val previous = prev
        if (previous == null || !sameDay(previous.timeMs, m.timeMs)) {
            out.add(ChatRow.Day(dayLabel(m.timeMs)))
        }
        if (m.id == firstUnreadId) {
            out.add(ChatRow.Unread)
        }
        val next = thread.getOrNull(i + 1)
        val showTail =
            next == null ||
                next.fromMe != m.fromMe ||
                !sameDay(next.timeMs, m.timeMs) ||
                (next.timeMs - m.timeMs) >= 60_000
        out.add(ChatRow.Msg(m, showTail))
        prev = m
    }
    return out
}

/**
 * Maps each of the five peer states to a chip label and color; amber is shared by connecting and
 * leaving.
 */
internal fun stateChip(state: PeerState): Pair<String, Color> =
    when (state) {
        PeerState.CONNECTED -> "connected" to green
        PeerState.CONNECTING -> "connecting" to Color(0xFFFFA726)
        PeerState.DISCONNECTING -> "leaving" to Color(0xFFFFA726)
        PeerState.ERROR -> "failed" to Color(0xFFFF5252)
        PeerState.DISCOVERED -> "offline" to Color(0xFF9098A2)
    }

/**
 * From Android 13 (TIRAMISU), notification posting is a runtime permission, so it is requested in
 * the same dialog as fine location; older versions ask only for location.
 */
private fun chatLocationPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
