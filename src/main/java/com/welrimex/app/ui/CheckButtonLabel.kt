package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shield tile: button label — "Checking…" while running, else "Check".
 */
@Composable
internal fun RowScope.CheckButtonLabel(checkingState: MutableState<Boolean>) {
    // The flag is read during composition, so the label recomposes whenever checkingState changes.
    Text(if (checkingState.value) "Checking\u2026" else "Check")
}
