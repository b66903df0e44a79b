package com.welrimex.app.ui

/**
 * Keys must be unique across items; duplicate keys make the lazy list throw.
 */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
