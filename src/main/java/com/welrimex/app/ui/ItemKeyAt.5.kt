package com.welrimex.app.ui

/**
 * Maps a position to its item's key. An index outside items throws IndexOutOfBoundsException.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
