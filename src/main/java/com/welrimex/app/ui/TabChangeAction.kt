/*
 * Tab selection callback that stores the chosen index in shared state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableIntState

internal class TabChangeAction(
    private val tab: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(tabIndex: Int) {
        tab.intValue = tabIndex
    }
}
