package com.welrimex.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda instance; reassigning laterLabel affects every reader.
 */
internal object `ComposableSingletons$UpdateUiKt` {
	// Label of the "Later" text button in the update UI.
	var laterLabel: @Composable RowScope.() -> Unit = {
		Text("Later")
	}
}
