/*
 * Turns a per-item content-type function into a per-index one by looking each index up in the
 * captured items list.
 */
package com.welrimex.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class OrgListViewItemContentType(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a list position to its item's content type, which may be null.
     */
    override operator fun invoke(i: Int) = contentType.invoke(items[i])
}
