package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the text button confirming a delete, in the error colour. */
object ComposableSingletonsSettingsScreenKt5 {
    /**
     * The error colour marks the destructive choice; the click handler belongs to the enclosing
     * button.
     */
    val lambda_13: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }
}
