/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.welrimex.app.ui

class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
