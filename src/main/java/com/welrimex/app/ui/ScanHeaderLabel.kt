/*
 * Chooses the label in the scan header's row from the scan state.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ScanHeaderLabel(state: ScanState) {
  // Only the Done state shows "Scan again".
  val label = if (state is ScanState.Done) "Scan again" else "Run scan"
  Text(label)
}
