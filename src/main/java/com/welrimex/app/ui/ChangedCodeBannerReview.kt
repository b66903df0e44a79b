package com.welrimex.app.ui

/**
 * Click handler for the banner's "Review" action; forwards to [onReview].
 */
private class ChangedCodeBannerReview(private val onReview: () -> Unit) : () -> Unit {
    /**
     * Each click calls onReview again; the handler itself keeps no state between clicks.
     */
    override fun invoke() = onReview()
}
