/*
 * Lazy-list item for a finished scan that ignores the item scope and shows the summary card for
 * the result.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ScanBodyDone(
    private val done: ScanState.Done,
) : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SummaryCard(done.result)
    }
}
