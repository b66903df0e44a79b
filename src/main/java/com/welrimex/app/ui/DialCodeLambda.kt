/*
 * Wraps a captured Context as a (String) -> Unit that passes each code to QuickCodes.dial.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.bundles.QuickCodes

internal class DialCodeLambda(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(code: String) {
        QuickCodes.dial(context, code)
    }
}
