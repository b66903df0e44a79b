/*
 * Copies the current support ID to the clipboard and confirms it with a short toast, all as a
 * no-argument callback.
 */
package com.welrimex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopySupportIdAction(
    private val clipboard: ClipboardManager, private val context: Context,
    private val supportId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null ID is copied as an empty string, and the toast below still shows.
        clipboard.setText(AnnotatedString(supportId.value ?: ""))
        Toast.makeText(context, "Support ID copied", Toast.LENGTH_SHORT).show()
    }
}
