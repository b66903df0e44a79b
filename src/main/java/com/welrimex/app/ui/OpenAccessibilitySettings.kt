/*
 * Click callback passing the system accessibility-settings action to the shared open helper.
 */
package com.welrimex.app.ui

import android.content.Context
import android.provider.Settings

internal class OpenAccessibilitySettings(private val context: Context) : () -> Unit {
    override fun invoke() {
        open(context, Settings.ACTION_ACCESSIBILITY_SETTINGS)
    }
}
