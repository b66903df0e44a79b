package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings list item holding the blocklist card. */
object ComposableSingletonsSettingsScreenKt24 {
    /**
     * Calls BlocklistCard with no arguments, so this item passes nothing in.
     */
    val lambda_6: @Composable LazyItemScope.() -> Unit = {
        BlocklistCard()
    }
}
