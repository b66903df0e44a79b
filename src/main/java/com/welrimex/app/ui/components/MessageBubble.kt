package com.welrimex.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.MessageStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message: mine on the right, theirs on the left, with the quoted text it replies to,
 * its reactions, its time and (for mine) how far it got. Long press opens its actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(m: ChatMessage, showTail: Boolean, quoted: String?, onLongPress: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(16.dp, 16.dp, if (showTail && m.fromMe) 4.dp else 16.dp, if (showTail && !m.fromMe) 4.dp else 16.dp)
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.fromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (m.fromMe) colors.primaryContainer else colors.surfaceVariant, shape)
                .combinedClickable(onClick = MessageBubbleNoOp, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            quoted?.let { Text("↪ $it", color = colors.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
            Text(m.text, style = MaterialTheme.typography.bodyLarge)
            if (m.reactions.isNotEmpty()) Text(m.reactions.keys.joinToString(" "))
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.timeMs))
            val status = when {
                !m.fromMe -> ""
                m.readAt != null -> " · Read"
                m.status == MessageStatus.DELIVERED -> " · Delivered"
                m.status == MessageStatus.SENT -> " · Sent"
                m.status == MessageStatus.SENDING -> " · Sending…"
                else -> " · Failed"
            }
            Text(time + status + if (m.viaMesh) " · via mesh" else "", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
