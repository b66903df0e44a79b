package com.welrimex.app.ui

/**
 * Turns a list index into the key of the element at that index.
 */
private class ItemKeyAt(
    private val key: ((Any?) -> Any?),
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list bounds throws.
     */
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
