package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings list item holding the feedback card. */
object ComposableSingletonsSettingsScreenKt26 {
    /**
     * Calls FeedbackCard with no arguments, so this item passes nothing in.
     */
    val lambda_8: @Composable LazyItemScope.() -> Unit = {
        FeedbackCard()
    }
}
