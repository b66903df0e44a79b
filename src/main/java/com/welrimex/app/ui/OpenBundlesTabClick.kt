/*
 * Reusable click callback that forwards the Tab.BUNDLES index to onTab.
 */
package com.welrimex.app.ui

private class OpenBundlesTabClick(private val onTab: (Int) -> Unit) : () -> Unit {
    /**
     * Always asks onTab for index 2; what that index shows is decided there.
     */
    override fun invoke() { onTab(Tab.BUNDLES) }
}
