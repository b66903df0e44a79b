/*
 * Gives every conversation a null content type, so all rows share one.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private object ContentTypeNone : (Conversation) -> Any? {
    override fun invoke(conversation: Conversation) =
        null
}
