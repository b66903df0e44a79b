/*
 * Click callback that forwards the Tab.DATA index to onTab.
 */
package com.welrimex.app.ui

private class OpenDataTabClick(private val onTab: (Int) -> Unit) : () -> Unit {
    /**
     * Always calls onTab with 1, whichever tab is currently open.
     */
    override fun invoke() { onTab(Tab.DATA) }
}
