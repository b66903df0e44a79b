/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.welrimex.app.ui

class ItemKeyLookup(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
