/*
 * Supplies the update button's text, showing progress while installing is true and the download
 * size otherwise.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.update.UpdateChecker

internal class InstallButtonLabel(
    private val u: UpdateChecker.UpdateInfo,
    private val installing: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (installing.value) "Downloading & verifying…"
            else String.format("Update now · %.1f MB", u.sizeBytes / (1024.0 * 1024.0)),
        )
    }
}
