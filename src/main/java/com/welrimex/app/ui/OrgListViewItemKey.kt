/*
 * Turns a per-item key function into the per-index form that LazyColumn's items(count, key)
 * overload expects.
 */
package com.welrimex.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class OrgListViewItemKey(private val key: Function1<Any, Any>, private val items: List<Any>) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps a list position to the key of the item there. An index outside items throws.
     */
    override operator fun invoke(i: Int) = key.invoke(items[i])
}
