package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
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
internal fun ChatInputRow(state: PeerState, peerId: String, canSend: Boolean, draftDelegate: MutableState<String>, lastIndex: Int, scope: CoroutineScope, listState: LazyListState, lastTypingDelegate: MutableLongState, replyingToDelegate: MutableState<ChatMessage>) {
  Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // Keyed on state and peerId, so a new change handler is built only when the peer or its state
    // changes, not on each keystroke.
    OutlinedTextField(value = draftDelegate.value, onValueChange = remember(state, peerId) {
      ChatDraftChange(state, peerId, draftDelegate, lastTypingDelegate)
    }, enabled = canSend, singleLine = false, maxLines = 4, placeholder = { ChatInputPlaceholder(canSend, state) }, modifier = Modifier.weight(1.0F).onFocusEvent(ChatFocusHandler(lastIndex, scope, listState))
    )
    // Keyed on peerId alone, so this action is rebuilt only when the peer changes.
    IconButton(onClick = remember(peerId) {
      ChatSendAction(peerId, draftDelegate, replyingToDelegate)
    }, enabled = (canSend && !draftDelegate.value.isBlank()),
      content = sendIconContent
    )
  }
}
