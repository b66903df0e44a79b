package com.welrimex.app.ui

/**
 * Maps a position to its item's content type, which may be null. An out-of-range index throws.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
