/*
 * Shows the heading "Record a trail" as a lazy-list item by passing that text to SectionLabel.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrimex.app.ui.components.SectionLabel

@Composable
fun LazyItemScope.RecordATrailSectionLabel() {
    SectionLabel("Record a trail")
}
