/*
 * Shows the downtime button text: "Edit" when downtime is already enabled, "Set up" otherwise.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DowntimeButtonLabel(private val enabled: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (enabled) "Edit" else "Set up")
    }
}
