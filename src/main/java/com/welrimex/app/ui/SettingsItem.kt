/*
 * Renders the settings entry of a lazy list as a tile whose click passes the settings detail route
 * to the supplied callback.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrimex.app.ui.components.ListRowTile

// Settings row.
internal class SettingsItem(private val onDetail: (DetailRoute) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val icon = Icons.Filled.Settings
        // Keyed on onDetail, so the same click object survives recompositions and is rebuilt only
        // when the callback changes.
        val onClick = remember(onDetail) { SettingsClick(onDetail) }
        ListRowTile(
            title = "Settings",
            subtitle = "Blocklist · about",
            icon = icon,
            onClick = onClick,
        )
    }
}
