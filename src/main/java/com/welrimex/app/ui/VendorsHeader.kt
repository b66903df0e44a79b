/*
 * Section header item for the vendor list. Its "All →" link runs a remembered handler that
 * switches the shared detail state to the vendors view.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.SectionHeader
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VendorsHeader(
    private val detail: MutableState<BundlesDetail?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) =
        SectionHeader("Trusted vendors", linkLabel = "All →", onLink = remember { VendorsOpenClick(detail) })
}
