/*
 * Supplies the package picker's installed-app list, which is exactly what loadLaunchableApps
 * returns for the given context.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.loadLaunchableApps

class PackagePickerInstalledLoad(private val context: Context) {
    fun load(): List<FirewallApp> = loadLaunchableApps(context)
}
