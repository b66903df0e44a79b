/*
 * Supplies the chat list's lazy rows in a fixed order: a banner, one row per active conversation,
 * then, only when archived ones exist, a header and (if expanded) their rows, and last a footer.
 * Each row opens its thread by peerId or sets menuFor to its conversation for the context menu.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.Conversation

/**
 * LazyColumn body for ChatsListScreen: leading banner, active conversations,
 * an optional archived section (collapsible via [showArchived]) and a footer.
 */
internal class ChatsListLazyColumnContent(
    private val active: List<Conversation>,
    private val archived: List<Conversation>,
    private val onOpenThread: (String) -> Unit,
    private val menuFor: MutableState<Conversation?>,
    private val showArchived: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(chatsListScope: LazyListScope) {
        chatsListScope.item   { TransportBanner() }
        // Rows are keyed by peerId, so keys must stay unique across both lists, which share one
        // lazy list.
        chatsListScope.items(active, key = { it.peerId }) { c ->
            SwipeConversationRow(
                c,
                { onOpenThread(c.peerId) },
                { menuFor.value = c },
            )
        }
        // With no archived conversations, neither header nor rows appear, even when showArchived
        // is true.
        if (archived.isNotEmpty()) {
            chatsListScope.item { ArchivedSectionHeader(showArchived, archived) }
            // The header gets showArchived to toggle it; reading it here rebuilds the list on
            // change.
            if (showArchived.value) {
                chatsListScope.items(archived, key = { it.peerId }) { c ->
                    SwipeConversationRow(
                        c,
                        { onOpenThread(c.peerId) },
                        { menuFor.value = c },
                    )
                }
            }
        }
        chatsListScope.item { SummaryFooter() }
    }
}
