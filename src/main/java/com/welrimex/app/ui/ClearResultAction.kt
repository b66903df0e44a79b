/*
 * A no-argument callback that clears the single USSD run result by resetting its state to null.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdRunner

internal class ClearResultAction(private val result: androidx.compose.runtime.MutableState<UssdRunner.Result?>) : (() -> Unit) {
    override fun invoke() {
        result.value = null
    }
}
