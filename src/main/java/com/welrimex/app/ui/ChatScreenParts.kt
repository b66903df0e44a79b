/*
 * Supplies pieces of the nearby chat screen: the reply preview, composer callbacks and list rows.
 * The callbacks are small function objects built from the current draft, peer state and reply, so
 * each one keeps the values from the composition that created it. They act through
 * NearbyController for typing signals and sends. The trailing functions each build a message
 * action or the list content and run it at once.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.PeerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The message being replied to, above the composer, with a button to cancel the reply. */
@Composable
internal fun ReplyPreview(message: ChatMessage, peerName: String, onClear: () -> Unit) {
    // Weighting the text column lets it take the free width, so the cancel button stays at the
    // end.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A reply to one's own message says yourself instead of the peer name.
            Text("Replying to ${if (message.fromMe) "yourself" else peerName}",
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Text(message.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onClear) { Icon(Icons.Filled.Close, contentDescription = "Cancel reply") }
    }
}

/** Draft edits; a typing signal goes to a connected peer at most every 3 s. */
internal class ChatDraftChange(
    private val state: PeerState,
    private val peerId: String,
    private val draft: MutableState<String>,
    private val lastTypingSentAt: Long,
    private val updateLastTyping: (Long) -> Unit,
) : (String) -> Unit {
    /**
     * lastTypingSentAt is fixed for this instance, so a time stored through updateLastTyping only
     * counts once a new instance is built. For example, with the last signal at 10,000 ms, a
     * change at 12,000 ms sends nothing and one at 13,000 ms sends. Blank drafts and peers that
     * are not connected never trigger a signal.
     */
    override fun invoke(text: String) {
        draft.value = text
        val now = System.currentTimeMillis()
        if (text.isNotBlank() && state == PeerState.CONNECTED && now - lastTypingSentAt >= 3_000L) {
            NearbyController.sendTyping(peerId)
            updateLastTyping(now)
        }
    }
}

@Composable
internal fun ChatInputPlaceholder(canSend: Boolean, state: PeerState) {
    // When sending is not possible, the placeholder shows the first value stateChip gives for the
    // peer state.
    Text(if (canSend) "Message" else stateChip(state).first)
}

/** Focusing the composer brings the newest row into view. */
internal class ChatFocusHandler(
    private val lastIndex: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        // A lastIndex below zero means there are no rows, so nothing scrolls. The scroll suspends,
        // which is why it is launched in the scope.
        if (focus.isFocused && lastIndex >= 0) scope.launch { listState.animateScrollToItem(lastIndex) }
    }
}

/** Sends the trimmed draft (as a reply when one is pending), then clears the draft and the reply. */
internal class ChatSendAction(
    private val peerId: String,
    private val draft: MutableState<String>,
    private val replyTo: ChatMessage?,
    private val clearReply: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val text = draft.value.trim()
        // Whitespace-only drafts send nothing and stay as typed.
        if (text.isEmpty()) return
        // The reply id is null when no reply is pending. The draft and reply are cleared only
        // after the send call.
        NearbyController.send(peerId, text, replyTo?.id)
        draft.value = ""
        clearReply()
    }
}

internal val sendIconContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }

internal val typingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    Text("typing…", Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}

/**
 * This and the functions below build the matching action object and invoke it at once.
 */
internal fun LazyListScope.chatRows(rows: List<ChatRow>, thread: List<ChatMessage>, onMessageActions: (ChatMessage) -> Unit, showTyping: Boolean) =
    ChatListContent(rows, thread, onMessageActions, showTyping).invoke(this)

internal fun reactToMessage(target: ChatMessage, emoji: String, peerId: String, onDone: () -> Unit) =
    ReactToEmoji(target, emoji, peerId, onDone).invoke()

internal fun replyToMessage(target: ChatMessage, setReply: (ChatMessage) -> Unit, onDone: () -> Unit) =
    ReplyToMessage(target, setReply, onDone).invoke()

internal fun copyMessage(clipboard: ClipboardManager, target: ChatMessage, onDone: () -> Unit) =
    CopyMessageText(clipboard, target, onDone).invoke()

internal fun deleteForMe(peerId: String, target: ChatMessage, onDone: () -> Unit) =
    DeleteMessage(peerId, target, onDone).invoke()
