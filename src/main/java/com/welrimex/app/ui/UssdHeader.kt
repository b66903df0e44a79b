/*
 * Section header item for USSD codes. Its "All →" link runs a remembered handler that sets the
 * shared detail state to the USSD view with a null argument.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.ui.components.SectionHeader
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class UssdHeader(
    private val detail: MutableState<BundlesDetail?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) =
        SectionHeader("USSD codes", linkLabel = "All →", onLink = remember { UssdOpenClick(detail) })
}
