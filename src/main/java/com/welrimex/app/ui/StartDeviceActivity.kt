/*
 * Wraps a context and an intent as a no-argument callback that starts the activity when invoked.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent

internal class StartDeviceActivity(
    private val ctx: Context,
    private val intent: Intent,
) : () -> Unit {
    override fun invoke() = ctx.startActivity(intent)
}
