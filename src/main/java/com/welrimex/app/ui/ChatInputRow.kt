/*
 * Builds the chat composer row: a multiline text field bound to the shared draft state, and a send
 * button. Separate action objects handle edits, focus events and sends, and receive the peer,
 * draft, typing timestamp, list state and reply target. The send button is enabled only when
 * canSend holds and the draft is not blank.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.PeerState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChatComposer(peerState: PeerState, peerId: String, canSend: Boolean, draft: MutableState<String>, lastIndex: Int, scope: CoroutineScope, listState: LazyListState, lastTypingSentAt: Long, updateLastTyping: (Long) -> Unit, replyTo: ChatMessage?, clearReply: () -> Unit) {
  // The text field takes all leftover width through weight(1f), which keeps the send button at the
  // row's end.
  Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // Keyed on peer state, peer id and the last typing time, so the handler is rebuilt when any of
    // them changes; draft and updateLastTyping are not keys.
    OutlinedTextField(value = draft.value, onValueChange = remember(peerState, peerId, lastTypingSentAt) {
      ChatDraftChange(peerState, peerId, draft, lastTypingSentAt, updateLastTyping)
    }, enabled = canSend, singleLine = false, maxLines = 4, placeholder = { ChatInputPlaceholder(canSend, peerState) }, modifier = Modifier.weight(1.0F).onFocusEvent(ChatFocusHandler(lastIndex, scope, listState))
    )
    // Keyed on peerId and the reply target, so this action is rebuilt when either changes.
    IconButton(onClick = remember(peerId, replyTo) {
      // Gets the draft as state, not as its text, so the action reads the current text when
      // clicked.
      ChatSendAction(peerId, draft, replyTo, clearReply)
    }, enabled = (canSend && !draft.value.isBlank()),
      content = sendIconContent
    )
  }
}
