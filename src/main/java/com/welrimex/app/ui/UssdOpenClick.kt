/*
 * Opens the USSD detail with a null argument by writing the shared detail state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class UssdOpenClick(
    private val detail: MutableState<BundlesDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = BundlesDetail.Ussd(null)
    }
}
