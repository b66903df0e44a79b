/*
 * Shows the carrier's per-GB estimate, falling back to the word "carrier" when no carrier name is
 * given.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PlanEditorCarrierLabel(carrier: String?, suggestion: Double) {
    // toLong truncates toward zero, so 1234.9 shows as ₦1234.
    Text("Use ${carrier ?: "carrier"} estimate: ₦${suggestion.toLong()}/GB")
}
