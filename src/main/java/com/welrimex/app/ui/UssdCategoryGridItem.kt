/*
 * Lazy-list item that passes the category-to-codes map unchanged to the grid, together with one
 * click handler that is built on the shared detail state and kept by remember.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrimex.app.bundles.UssdCode

internal class UssdCategoryGridItem(
    private val ussdByCategory: Map<String, List<UssdCode>>,
    private val detail: MutableState<BundlesDetail?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) = UssdCategoryGrid(ussdByCategory, remember { UssdCodeClick(detail) })
}
