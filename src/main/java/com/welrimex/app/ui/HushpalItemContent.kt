/*
 * Renders one card of the hushpals list from an item index. It looks up the hushpal, then reads
 * its verified key, key-changed flag, nearby flag and live connection by peerId from the shared
 * maps. The card's callbacks are action objects that call NearbyController or set the shared
 * renaming and removing states.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.model.PeerState

internal class HushpalItemContent(
            private val items: List<Hushpal>,
            private val nearbyIds: Set<String>,
            private val onMessage: (peerId: String) -> Unit,
            private val verifiedIds: State<Map<String, String>>,
            private val changedIds: State<Set<String>>,
            private val connections: State<Map<String, Peer>>,
            private val renaming: MutableState<Hushpal?>,
            private val removing: MutableState<Hushpal?>,
        ) {
            /**
             * Reading the `.value` of each State here subscribes this item to it, so a change to
             * those maps recomposes the card.
             */
            @Composable
            fun invoke(scope: LazyItemScope, index: Int) {
                // The index comes from the lazy list and must be below `items.size`, or this
                // throws.
                val hushpal = items[index]
                // Null when the peerId has no entry; the card gets that null as its liveKey.
                val verified = verifiedIds.value[hushpal.peerId]
                val keyChanged = hushpal.peerId in changedIds.value
                val isNearby = hushpal.peerId in nearbyIds
                // A peer missing from the map gives null, so `connected` is false; only a present
                // peer in CONNECTED state gives true.
                val live = connections.value[hushpal.peerId]
                // Each action is remembered per hushpal and rebuilt when the hushpal value
                // changes; MessageAction is also rebuilt when the onMessage callback changes.
                HushpalCard(
                    hushpal = hushpal,
                    liveKey = verified,
                    changed = keyChanged,
                    nearby = isNearby,
                    connected = live?.state == PeerState.CONNECTED,
                    onMarkVerified = remember(hushpal) { MarkVerifiedAction(hushpal) },
                    onTrustNewCode = remember(hushpal) { RepinAction(hushpal) },
                    onMessage = remember(hushpal, onMessage) { MessageAction(onMessage, hushpal) },
                    onRename = remember(hushpal) { RenameStartAction(hushpal, renaming) },
                    onRemove = remember(hushpal) { RemoveStartAction(hushpal, removing) },
                )
            }
        }
