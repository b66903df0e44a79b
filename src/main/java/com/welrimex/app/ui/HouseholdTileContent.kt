package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.welrimex.app.household.Roster
import com.welrimex.app.ui.components.Tile
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope

/**
 * Household list item: a surfaced [Tile] with 8dp corners that holds the household controls.
 */
class HouseholdTileContent(
    private val nickname: MutableState<String>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val roster: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
) {
    /**
     * The same MutableState holders are handed to JoinPanel, so its writes to code, busy,
     * error, roster and the rest land in the caller's state objects.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The body fills the tile's content slot, so the surface and 8dp corners frame all
        // household controls as one card.
        Tile(
            radius = 8.dp,
        ) { JoinPanel(
            nickname,
            scanLauncher,
            code,
            busy,
            scope,
            error,
            context,
            loading,
            roster,
            inHousehold,
        )
        }
    }
}
