/*
 * Renders the home list of nearby-peer conversations and the actions on them, all driven from the
 * shared NearbyRepository. The screen collects the repository's conversation flow and splits it
 * into live and archived lists. It hands those lists, plus two state holders for the archived
 * toggle and the open menu, to the lazy-list content builder. Swipes in SwipeConversationRow and
 * taps in ConversationMenu call repository methods directly. Changes then come back through the
 * collected flow, so no local copy of a conversation is ever edited.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.model.Conversation
import com.welrimex.app.ui.components.ConversationRow
import com.welrimex.app.ui.components.HeroHeader
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SegmentedToggle

/**
 * Merged home screen: Chats / Discover live in one tab via [SegmentedToggle]. Each conversation
 * row supports swipe (right: archive, left: delete) and long-press for the full action menu
 * (pin, mute, read/unread, archive, delete).
 */
@Composable
fun ChatsListScreen(onOpenThread: (peerId: String) -> Unit, onDiscover: () -> Unit) {
    // Recomposes on every emission. Because collectAsState is called without an initial value, the
    // repository's conversations must be a StateFlow, which supplies the current list at once.
    val conversations by NearbyRepository.conversations.collectAsState()
    // Both partitions are rebuilt on each recomposition and keep the repository's order. Every
    // conversation lands in exactly one of them.
    val live = conversations.filter { !it.archived }
    val archived = conversations.filter { it.archived }
    // The MutableState objects, not their values, are passed to the list builder, so rows inside
    // the LazyColumn can open the menu or flip the archived section and this screen sees the
    // change.
    val showArchivedState = remember { mutableStateOf(false) }
    val menuForState = remember { mutableStateOf<Conversation?>(null) }
    // Delegating to the same holder means that reading or clearing menuFor here acts on the state
    // the list rows set.
    var menuFor by menuForState

    Scaffold(
        topBar = { HushTopBar(title = "Chats") },
        floatingActionButton = {
            FloatingActionButton(onClick = onDiscover, containerColor = MaterialTheme.colorScheme.primary) {
                Icon(Icons.Filled.Explore, contentDescription = "Discover peers")
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(4.dp))
            // The selection is fixed at Chats. Picking Discover navigates away through onDiscover
            // rather than switching content in place, and picking Chats does nothing.
            SegmentedToggle(
                options = listOf("Chats", "Discover"),
                selectedIndex = 0,
                onSelect = { if (it == 1) onDiscover() },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
            // The empty state shows only when both lists are empty. With archived chats alone, the
            // list is still drawn so they stay reachable.
            if (live.isEmpty() && archived.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(bottom = 48.dp), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        HeroHeader(
                            title = "No chats yet",
                            body = "Find people around you and start a conversation — over Bluetooth or shared Wi-Fi, no data needed.",
                            icon = Icons.AutoMirrored.Filled.Chat,
                        )
                        Button(onClick = onDiscover) { Text("Discover peers") }
                    }
                }
            } else {
                // Rows and sections come from ChatsListLazyColumnContent, which receives both
                // lists and the state holders described above.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = ChatsListLazyColumnContent(live, archived, onOpenThread, menuForState, showArchivedState),
                )
            }
        }
    }

    // The sheet sits outside the Scaffold and exists only while a conversation is selected.
    // Dismissing sets menuFor back to null, which removes it from composition.
    menuFor?.let { conversation ->
        ConversationMenu(conversation = conversation, onDismiss = { menuFor = null })
    }
}

/** One conversation row with swipe actions. */
@Composable
internal fun SwipeConversationRow(conversation: Conversation, onOpen: () -> Unit, onLongClick: () -> Unit) {
    // The repository is changed inside confirmValueChange, as soon as the swipe passes its
    // threshold. Returning true lets the row settle in the dismissed position.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> { // right swipe — archive / unarchive
                    // One gesture toggles the flag. An already archived row swiped right is
                    // unarchived, which matches the label in SwipeBackground.
                    if (conversation.archived) NearbyRepository.unarchive(conversation.peerId) else NearbyRepository.archive(conversation.peerId)
                    true
                }
                SwipeToDismissBoxValue.EndToStart -> { // left swipe — delete (clear chat)
                    // The left swipe clears the thread straight away, with no confirmation step.
                    NearbyRepository.clearThread(conversation.peerId)
                    true
                }
                SwipeToDismissBoxValue.Settled -> false
            }
        },
    )
    // dismissDirection follows the drag as it happens, so the background switches between archive
    // and delete while the user is still swiping.
    SwipeToDismissBox(
        state = state,
        backgroundContent = { SwipeBackground(state.dismissDirection, conversation.archived) },
    ) {
        ConversationRow(conversation = conversation, onClick = onOpen, onLongClick = onLongClick)
    }
}

@Composable
private fun SwipeBackground(direction: SwipeToDismissBoxValue, archived: Boolean) {
    val amber = Color(0xFFFFA726)
    // At rest the direction is Settled and the colour is transparent, so nothing shows behind an
    // idle row.
    val color = when (direction) {
        SwipeToDismissBoxValue.StartToEnd -> amber
        SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.error
        else -> Color.Transparent
    }
    // The tint is drawn at 22% alpha. A right swipe aligns the label to the start, the left edge
    // the row uncovers first. Every other direction aligns it to the end.
    Box(
        Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(color.copy(alpha = 0.22f)).padding(horizontal = 22.dp),
        contentAlignment = if (direction == SwipeToDismissBoxValue.StartToEnd) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        when (direction) {
            SwipeToDismissBoxValue.StartToEnd -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and text use the same archived flag as the swipe handler, so the label
                // always names the action that will run.
                Icon(if (archived) Icons.Filled.Unarchive else Icons.Filled.Archive, contentDescription = null, tint = amber)
                Spacer(Modifier.size(8.dp))
                Text(if (archived) "Unarchive" else "Archive", color = amber, style = MaterialTheme.typography.labelLarge)
            }
            // Text comes before Icon so the bin icon sits at the far right edge, the side a left
            // swipe exposes.
            SwipeToDismissBoxValue.EndToStart -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Delete", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.size(8.dp))
                Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            }
            else -> Unit
        }
    }
}

/**
 * Full action sheet for a conversation — pin / unpin, mute / unmute, read / unread, archive /
 * unarchive, delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationMenu(conversation: Conversation, onDismiss: () -> Unit) {
    // A fresh sheet state is remembered each time the menu is composed for a newly selected
    // conversation.
    val sheet = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(conversation.name, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
            // Each label and action reads the Conversation snapshot captured when the menu opened.
            // Every item runs its repository call and then closes the sheet.
            MenuItem(if (conversation.pinned) "Unpin" else "Pin") {
                if (conversation.pinned) NearbyRepository.unpin(conversation.peerId) else NearbyRepository.pin(conversation.peerId)
                onDismiss()
            }
            MenuItem(if (conversation.muted) "Unmute" else "Mute") {
                if (conversation.muted) NearbyRepository.unmute(conversation.peerId) else NearbyRepository.mute(conversation.peerId)
                onDismiss()
            }
            // Any unread count above zero offers "Mark as read". For example, unread = 3 calls
            // markRead, while unread = 0 calls markUnread.
            MenuItem(if (conversation.unread > 0) "Mark as read" else "Mark as unread") {
                if (conversation.unread > 0) NearbyRepository.markRead(conversation.peerId) else NearbyRepository.markUnread(conversation.peerId)
                onDismiss()
            }
            MenuItem(if (conversation.archived) "Unarchive" else "Archive") {
                if (conversation.archived) NearbyRepository.unarchive(conversation.peerId) else NearbyRepository.archive(conversation.peerId)
                onDismiss()
            }
            // This runs the same clearThread as the left swipe, and is shown in the error colour
            // through isDestructive.
            MenuItem("Delete", isDestructive = true) {
                NearbyRepository.clearThread(conversation.peerId)
                onDismiss()
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun MenuItem(label: String, isDestructive: Boolean = false, onClick: () -> Unit) {
    // The full-width button makes the whole row a tap target, not just the text.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** The line above the chats: how they travel. */
@Composable
internal fun TransportBanner() {
    // A fixed explanatory line with no state and no parameters.
    Text(
        "Chats go phone to phone over Bluetooth or shared Wi-Fi — no data needed.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The line under the chats. */
@Composable
internal fun SummaryFooter() {
    // A fixed footer line. It fills the width and carries its own vertical padding, so it needs no
    // spacing from its caller.
    Text(
        "Messages are end-to-end encrypted.",
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
