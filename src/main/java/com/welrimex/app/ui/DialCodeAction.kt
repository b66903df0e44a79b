package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.bundles.QuickCodes
import com.welrimex.app.bundles.UssdCode

/**
 * Dials the captured code with none of the state that RunCodeAction passes along.
 */
private class DialUssdCodeAction(
    private val context: Context,
    private val code: UssdCode,
) : () -> Unit {
    override fun invoke() {
        QuickCodes.dial(context, code.code)
    }
}
