/*
 * Renders a lazy-list category heading by passing the stored category string to SectionLabel.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.SectionLabel

internal class CategoryHeader(
    private val category: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionLabel(category)
    }
}
