/*
 * Wraps the work screen's tile content in a Tile with 6 dp spacing, as one lazy list item.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.welrimex.app.ui.components.Tile

class WorkScreenTileItem(
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
) {
    @Composable
    fun LazyItemScope.Item() {
        Tile(spacing = 6.dp) {
            // Passes the same locked and cappedLabels holders through, so the content shares its
            // caller's state.
            with(WorkScreenTileContent(locked, cappedLabels)) {
                Content()
            }
        }
    }
}
