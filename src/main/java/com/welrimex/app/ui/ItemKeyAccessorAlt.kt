/*
 * Index-to-key adapter that applies key to items[i]; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Conversation

private class ItemKeyAccessorAlt(private val key: (Conversation) -> Any, private val items: List<Conversation>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
