package com.welrimex.app.ui

// Resolves the key of the item at the given index.
class ItemKeyLambda(
    private val key: (Any) -> (Any),
    private val items: List<Any>,
) : (Int) -> (Any) {
    /**
     * index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int) = key(items[index])
}
