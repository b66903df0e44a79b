package com.welrimex.app.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the key of the item at this index. The index must lie within items, or the lookup
     * throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
