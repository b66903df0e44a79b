/*
 * Lazy-list wrapper placing the Usage Access prompt inside a Tile with 16 dp padding.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.Tile

internal class UsageTileItem(
    private val context: Context,
    private val hasUsage: MutableState<Boolean>,
    private val version: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Tile's content receiver is passed as the ColumnScope argument, so UsageTile fills that slot;
     * a fresh UsageTile is built on each recomposition.
     */
    @Composable override fun invoke(itemScope: LazyItemScope) = Tile(padding = 16.dp) { UsageTile(context, hasUsage, version)(this) }
}
