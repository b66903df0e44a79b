/*
 * Wraps dialing as no-argument callbacks. The private action dials a UssdCode's code string.
 * DialCodeAction takes a raw string and clears the shared result first.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.bundles.QuickCodes
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.bundles.UssdRunner

private class DialUssdCodeAction(
    private val context: Context,
    private val code: UssdCode,
) : () -> Unit {
    override fun invoke() {
        QuickCodes.dial(context, code.code)
    }
}

internal class DialCodeAction(private val context: android.content.Context, private val code: String, private val result: androidx.compose.runtime.MutableState<UssdRunner.Result?>) : (() -> Unit) {
    override fun invoke() {
        // The previous result is cleared before the dial starts.
        result.value = null
        QuickCodes.dial(context, code)
    }
}
