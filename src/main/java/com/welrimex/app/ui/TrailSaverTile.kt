/*
 * Builds the Trail Saver tile as a lazy-list item by handing Tile its content and layout settings.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.welrimex.app.ui.components.Tile

@Composable
fun LazyItemScope.TrailSaverTile() {
    // Tile gets centerContent and 6 dp spacing, and its title and description come from
    // TrailSaverTileContent.
    Tile(
        centerContent = true,
        spacing = 6.dp,
        content = TrailSaverTileContent
    )
}
