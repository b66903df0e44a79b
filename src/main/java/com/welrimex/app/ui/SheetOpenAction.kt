/*
 * Passes a row's message to sheetFor; the cast needs a ChatRow.Msg row.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.ChatMessage

internal class SheetOpenAction(private val row: ChatRow, private val sheetFor: (ChatMessage) -> Unit) : Function0<Unit> {
  override fun invoke() {
    sheetFor((row as ChatRow.Msg).m)
  }
}
