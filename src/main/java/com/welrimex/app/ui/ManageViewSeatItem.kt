/*
 * Draws one seat row of a lazy list. It looks up the seat at the given position and wraps it in an
 * outlined Tile with 4 dp spacing. It then hands that seat, the shared busy flag, scope, context,
 * orgId, rules and detail state to ManageViewSeatContent.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.welrimex.app.portal.PortalApi
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

// Mirrors the seat rows of ManageView.
internal class ManageViewSeatItem(
    private val items: List<PortalApi.Seat>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val orgId: String,
    private val rules: SnapshotStateList<PortalApi.Rule>,
    private val detail: MutableState<PortalApi.OrgDetail?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        position: Int
    ) {
        // position is a row index and must be within items, the list the row count came from.
        val seat = items[position]
        Tile(
            outlined = true,
            spacing = 4.dp,
        ) {
            // Nothing here reads or changes the shared state; it is only passed on to the content.
            ManageViewSeatContent(
                seat, busy, scope, context, orgId, rules, detail,
            )
        }
    }
}
