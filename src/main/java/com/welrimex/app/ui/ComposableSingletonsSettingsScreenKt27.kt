package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings list item holding the app updates card. */
object ComposableSingletonsSettingsScreenKt27 {
    /**
     * Calls AppUpdatesCard with no arguments, so this item passes nothing in.
     */
    val lambda_9: @Composable LazyItemScope.() -> Unit = {
        AppUpdatesCard()
    }
}
