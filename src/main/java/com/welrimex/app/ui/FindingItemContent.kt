/*
 * Indexed lazy-list item renderer that draws the finding at each row as a card.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.scan.Finding

internal class FindingItemContent(
    private val items: List<Finding>,
) : @Composable() ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items.
        FindingCard(items[index])
    }
}
