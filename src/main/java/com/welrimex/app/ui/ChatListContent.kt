/*
 * Fills a lazy list with one item per chat row, each drawn by MessageItemContent, then adds a
 * typing indicator as the last item when typingVisible is set.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.welrimex.app.nearby.model.ChatMessage

internal class ChatListContent(private val rows: List<ChatRow>, private val thread: List<ChatMessage>, private val sheetFor: (ChatMessage) -> Unit, private val typingVisible: Boolean) : Function1<LazyListScope, Unit> {
  override fun invoke(listScope: LazyListScope) {
    listScope.items(rows.size) { index ->
      MessageItemContent(rows, thread, sheetFor, index)
    }
    if (typingVisible) {
      listScope.item(content = typingIndicatorItem
      )
    }
  }
}
