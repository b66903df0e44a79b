/*
 * Lazy-list header item that shows the scan header for the current state, passing the view model's
 * scan as its action.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ScanBodyHeader(
    private val vm: ScanViewModel,
    private val state: State<ScanState>,
) : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading state.value during composition makes this item recompose when the state changes.
        ScanHeader(state.value, vm::scan)
    }
}
