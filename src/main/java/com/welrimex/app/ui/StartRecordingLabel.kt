/*
 * Row-scoped content lambda that shows the text "Start recording", for a slot typed RowScope.() ->
 * Unit.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val StartRecordingLabel: @Composable RowScope.() -> Unit = {
    Text("Start recording")
}
