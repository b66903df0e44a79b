package com.welrimex.app.ui

// Default content type for list items: none.
object ItemTypeLambda : (Any) -> Nothing? {
    /**
     * Every item shares the null type, so any item may reuse another's slot.
     */
    override fun invoke(item: Any): Nothing? = null
}
