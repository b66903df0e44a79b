/*
 * Returns null for any conversation, putting every row under one content type.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private object ContentTypeNoneAlt : (Conversation) -> Any? {
    override fun invoke(conversation: Conversation) =
        null
}
