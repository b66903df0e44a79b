package com.welrimex.app.ui

// Opens the privacy detail route.
private class PrivacyClick(
    private val onDetail: (DetailRoute) -> Unit
) : () -> Unit {
    /**
     * Passes Privacy without arguments, so each click sends the same route.
     */
    override fun invoke() { onDetail(DetailRoute.Privacy) }
}
