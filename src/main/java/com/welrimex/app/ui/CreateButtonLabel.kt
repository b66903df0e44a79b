/*
 * Renders the create button's text inside a row and shows a working label while the shared busy
 * flag reads true.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateButtonLabel(private val busy: MutableState<Boolean>) {

    @Composable
    @JvmName("Content")
    fun RowScope.Content() = Text(if (getBusy(busy)) "Working…" else "Create")
}
