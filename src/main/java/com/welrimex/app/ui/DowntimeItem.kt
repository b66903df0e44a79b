/*
 * Lazy-list item whose downtime card re-renders whenever the shared version counter changes.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Downtime card; its remembered callback sets showDowntime.
internal class DowntimeItem(
    private val showDowntime: MutableState<Boolean>,
    private val version: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        // Keyless remember keeps one callback instance across recompositions of this item.
        val onConfigure = remember { ShowDowntimeAction(showDowntime) }
        // Reading intValue here subscribes this item to version bumps.
        DowntimeCard(onConfigure, version.intValue)
    }
}
