package com.welrimex.app.ui

/** Fires onDiscover when index 1 is selected. */
private class DiscoverSelectionHandler(private val onDiscover: () -> Unit) : (Int) -> Unit {
    /**
     * Only index 1 triggers onDiscover; every other index, including negatives, is ignored.
     */
    override fun invoke(selectedIndex: Int) {
        if (selectedIndex == 1) onDiscover()
    }
}
