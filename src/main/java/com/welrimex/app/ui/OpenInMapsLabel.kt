/*
 * Row-scoped content lambda that shows the text "Open in Maps", for any slot typed RowScope.() ->
 * Unit.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val OpenInMapsLabel: @Composable RowScope.() -> Unit = {
    Text("Open in Maps")
}
