/*
 * Adapts a per-conversation key function to indices by applying it to items[i].
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private class ItemKeyAccessor(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(i: Int) =
        key(items[i])
}
