/*
 * Turns a row position into a list key by first looking up its rule index.
 */
package com.welrimex.app.ui

// Rule rows of ManageView.
internal class ManageViewRuleKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(
        position: Int
    ): Any {
        return key(items[position])
    }
}
