package com.welrimex.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.welrimex.app.household.Roster

/**
 * "Copy code" action: copies the household code to the clipboard.
 */
class CopyCodeAction(
    private val clipboard: ClipboardManager,
    private val roster: Roster,
) : () -> Unit {
    override fun invoke() {
        // Reads code from the Roster given at construction; a replaced roster needs a new action.
        clipboard.setText(AnnotatedString(roster.code))
    }
}
