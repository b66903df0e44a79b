package com.welrimex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small vertical gap between items of the settings list. */
object ComposableSingletonsSettingsScreenKt22 {
    /**
     * Fixed 4.dp height with no width, so it only separates neighbouring items vertically.
     */
    val lambda_4: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
