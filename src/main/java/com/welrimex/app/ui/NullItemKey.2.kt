package com.welrimex.app.ui

/**
 * Ignores the item and always returns null. The Nothing? return type allows no other value.
 */
private class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
