package com.welrimex.app.ui

// Rule rows of ManageView.
internal object ManageViewRuleDefaultContentType : (Int) -> Any? {
    override fun invoke(
        ruleIndex: Int
    ): Any? {
        // Null gives every rule row the same content type, so rows can be reused.
        return null
    }
}
