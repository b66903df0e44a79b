package com.welrimex.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.Conversation
import com.welrimex.app.nearby.model.PeerState

/** One chat in the chats list: avatar with presence, name, last message, pin/mute marks and unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationRow(conversation: Conversation, onClick: () -> Unit, onLongClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box { MonogramAvatar(conversation.name); ConversationRowStatusDot(conversation.state == PeerState.CONNECTED) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val marks = (if (conversation.pinned) " 📌" else "") + (if (conversation.muted) " 🔕" else "")
            Text(conversation.name + marks, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(conversation.lastMessage?.text.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        if (conversation.unread > 0) StatusChip("${conversation.unread} unread", MaterialTheme.colorScheme.primary)
    }
}
