package com.welrimex.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.welrimex.app.nearby.model.ChatMessage

/** Copies the message text to the clipboard and closes the action sheet. */
internal class CopyMessageText(
    private val clipboard: ClipboardManager,
    private val message: ChatMessage,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only message.text is copied, as an AnnotatedString with no styling; the sheet then
        // closes even for empty text.
        clipboard.setText(AnnotatedString(message.text))
        onDone()
    }
}
