/*
 * Click callback passing the system usage-access-settings action to the shared open helper.
 */
package com.welrimex.app.ui

import android.content.Context
import android.provider.Settings

internal class OpenUsageAccessSettings(private val context: Context) : () -> Unit {
    override fun invoke() {
        open(context, Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }
}
