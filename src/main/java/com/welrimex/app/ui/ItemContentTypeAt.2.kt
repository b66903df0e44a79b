package com.welrimex.app.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at this index. The index must lie within items, or the
     * lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
