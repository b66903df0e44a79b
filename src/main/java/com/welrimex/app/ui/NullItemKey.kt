package com.welrimex.app.ui

// Default content type: every item reports null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all rows share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
