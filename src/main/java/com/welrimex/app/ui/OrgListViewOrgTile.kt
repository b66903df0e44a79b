/*
 * Draws one organisation row of the org list as a tappable tile. It reads the org by index from
 * the list captured at construction.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.welrimex.app.portal.PortalApi
import com.welrimex.app.ui.components.Tile

/**
 * Draws the org tile at idx. Tapping it passes that org to onManage.
 */
class OrgListViewOrgTile(private val items: List<PortalApi.Org>, private val onManage: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // Indices come from items(list.size, ...) over this same list, so they stay in range.
        val org = items[idx]
        // The handler is remembered per onManage and org, so it is rebuilt when either changes.
        Tile(onClick = remember(onManage, org) { OrgManageAction(onManage, org) }, spacing = 4.dp) {
            with(OrgRowContent(org)) { Content() }
        }
    }
}
