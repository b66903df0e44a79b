/*
 * Click callback that forwards the Tab.GUARD index to onTab.
 */
package com.welrimex.app.ui

private class OpenGuardTabClick(private val onTab: (Int) -> Unit) : () -> Unit {
    /**
     * Passes the fixed value 3; onTab decides which tab that selects.
     */
    override fun invoke() { onTab(Tab.GUARD) }
}
