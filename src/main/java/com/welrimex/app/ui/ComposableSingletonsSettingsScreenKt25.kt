package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings list item holding the nearby data card. */
object ComposableSingletonsSettingsScreenKt25 {
    /**
     * Calls NearbyDataCard with no arguments, so this item passes nothing in.
     */
    val lambda_7: @Composable LazyItemScope.() -> Unit = {
        NearbyDataCard()
    }
}
