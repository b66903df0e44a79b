package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the outlined button that deletes all nearby chats. */
object ComposableSingletonsSettingsScreenKt4 {
    /**
     * Only the label; the click handler belongs to the enclosing button.
     */
    val lambda_12: @Composable RowScope.() -> Unit = {
        Text("Delete all nearby chats")
    }
}
