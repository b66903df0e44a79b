package com.welrimex.app.ui

import com.welrimex.app.bundles.QuickCodes
import com.welrimex.app.bundles.UssdRunner

internal class DialCodeAction(private val context: android.content.Context, private val code: String, private val result: androidx.compose.runtime.MutableState<UssdRunner.Result?>) : (() -> Unit) {
    override fun invoke() {
        // The old result is cleared first so it does not stay on screen.
        result.value = null
        QuickCodes.dial(context, code)
    }
}
