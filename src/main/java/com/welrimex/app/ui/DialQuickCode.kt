/*
 * Turns QuickCodes.dial into a one-string function, with the Context bound once at construction.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.bundles.QuickCodes

private class DialQuickCode(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(code: String) {
        QuickCodes.dial(context, code)
    }
}
