package com.welrimex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Larger vertical gap in the settings list. */
object ComposableSingletonsSettingsScreenKt3 {
    /**
     * At 24.dp, this is six times the 4.dp spacer in lambda_4.
     */
    val lambda_11: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
