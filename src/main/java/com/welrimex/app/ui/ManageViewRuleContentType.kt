/*
 * Maps a row position to its rule index, then to that index's content type.
 */
package com.welrimex.app.ui

// Rule rows of ManageView.
internal class ManageViewRuleContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(
        position: Int
    ): Any? {
        return contentType(items[position])
    }
}
