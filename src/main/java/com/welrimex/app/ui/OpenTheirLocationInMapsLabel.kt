/*
 * Row-scoped content lambda that shows "Open their location in Maps", for a slot typed RowScope.()
 * -> Unit.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val OpenTheirLocationInMapsLabel: @Composable RowScope.() -> Unit = {
    Text("Open their location in Maps")
}
