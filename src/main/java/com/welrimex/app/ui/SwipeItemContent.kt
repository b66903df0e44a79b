/*
 * Renders the conversation at a given position as a SwipeConversationRow. The row's open action
 * passes that conversation's peerId to onOpenThread, and its menu action stores the conversation
 * in menuFor.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.model.Conversation

/** Row content for the conversation at [index]. */
@Composable
internal fun LazyItemScope.SwipeItemContent(
    items: List<Conversation>,
    onOpenThread: (String) -> Unit,
    menuFor: MutableState<Conversation?>,
    index: Int,
) {
    // index must lie within items, or this throws before any row is drawn.
    val conversation = items[index]
    SwipeConversationRow(
        conversation,
        OpenThreadAction(onOpenThread, conversation),
        SelectMenuAction(conversation, menuFor),
    )
}
