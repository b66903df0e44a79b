/*
 * Click handler that switches the shared detail state to the vendors view.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class VendorsOpenClick(
    private val detail: MutableState<BundlesDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = BundlesDetail.Vendors
    }
}
