package com.welrimex.app.ui

import androidx.compose.runtime.Composable
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.ui.components.DateSeparator
import com.welrimex.app.ui.components.MessageBubble
import com.welrimex.app.ui.components.UnreadDivider

@Composable
internal fun MessageItemContent(rows: List<ChatRow>, thread: List<ChatMessage>, sheetFor: (ChatMessage) -> Unit, index: Int) {
  // The index must lie in 0 until rows.size.
  val row = rows[index]
  when(row) {
    is ChatRow.Day -> {
      // Day divider
      DateSeparator(row.label)
    }
    // Unread is matched by equality, not by type.
    ChatRow.Unread -> {
      // Unread divider
      UnreadDivider()
    }
    is ChatRow.Msg -> {
      // Text of the message this one replies to, if it is still in the thread
      val quoted = row.m.replyToId?.let { id ->
        thread.firstOrNull { it.id == id }?.text
      }
      MessageBubble(row.m, row.showTail, quoted, SheetOpenAction(row, sheetFor))
    }
    else -> {
    }
  }
}
