package com.welrimex.app.ui

/**
 * Items sharing a content type may reuse each other's compositions; null counts as a type.
 */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
