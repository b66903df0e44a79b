package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.ChatMessage

internal class SheetOpenAction(private val row: ChatRow, private val sheetForDelegate: MutableState<ChatMessage>) : Function0<Unit> {
  override fun invoke() {
    // The row must be a ChatRow.Msg, or this cast throws.
    sheetForDelegate.value = (row as ChatRow.Msg).m
  }
}
