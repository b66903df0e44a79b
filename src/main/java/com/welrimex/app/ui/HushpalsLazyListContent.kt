/*
 * Builds the rows of the hushpals screen into a LazyListScope. With a list of 3, the rows are
 * header, spacer, 3 cards and bottom spacer, so 6 rows. An empty list gives 4 rows, with a hint
 * text in place of the cards. Each card row builds a HushpalItemContent that shares the same state
 * holders, so rename and remove requests from any card land in the same `renaming` and `removing`
 * states.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.nearby.model.Peer

/** Rows of the hushpals list: header, spacer, one card per hushpal (or an empty hint), bottom spacer. */
internal class HushpalsLazyListContent(
    private val list: List<Hushpal>,
    private val nearbyIds: Set<String>,
    private val onMessage: (peerId: String) -> Unit,
    private val verifiedIds: State<Map<String, String>>,
    private val changedIds: State<Set<String>>,
    private val connections: State<Map<String, Peer>>,
    private val renaming: MutableState<Hushpal?>,
    private val removing: MutableState<Hushpal?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            Text("Manage your hushpals", style = MaterialTheme.typography.headlineSmall)
        }
        lazyListScope.item {
            Spacer(Modifier.height(16.dp))
        }
        // The list is captured when this object is built, so a changed list needs a new instance
        // to show up.
        if (list.isEmpty()) {
            lazyListScope.item {
                Text(
                    "No hushpals yet. When you meet someone nearby, they appear on the main screen — check the box and tap Pin. You can also enable Always nearby pinning in Settings.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Keys are peerIds, so each peerId must appear only once; Compose's lazy list rejects
            // duplicate keys. Keying by peerId lets a card keep its state when rows move. The
            // content type is null for every row.
            lazyListScope.items(
                count = list.size,
                key = ItemKeyAdapter(PeerIdKey, list),
                contentType = ItemContentTypeAdapter(NullContentType, list),
            ) { index ->
                HushpalItemContent(
                    items = list,
                    nearbyIds = nearbyIds,
                    onMessage = onMessage,
                    verifiedIds = verifiedIds,
                    changedIds = changedIds,
                    connections = connections,
                    renaming = renaming,
                    removing = removing,
                ).invoke(this, index)
            }
        }
        // The bottom spacer is added in both branches and always comes last.
        lazyListScope.item {
            Spacer(Modifier.height(32.dp))
        }
    }
}
