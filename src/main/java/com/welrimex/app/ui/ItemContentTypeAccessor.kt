/*
 * Looks up items[i] and returns that conversation's content type; an out-of-range index throws.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private class ItemContentTypeAccessor(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(i: Int) =
        contentType(items[i])
}
