/*
 * Lists installed apps that have a launch intent, leaving out this app. Each app is paired with
 * its label, or its package name if the label lookup throws, and the list is sorted by label
 * ignoring case.
 */
package com.welrimex.app.firewall

import android.content.Context
import android.content.pm.PackageManager

/** All launchable apps except our own package, sorted by label. */
fun loadLaunchableApps(context: Context): List<FirewallApp> {
    val pm: PackageManager = context.packageManager
    return pm.getInstalledApplications(0)
        .asSequence()
        .filter { it.packageName != context.packageName }
        .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
        .map { info ->
            val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrElse { info.packageName }
            FirewallApp(info.packageName, label)
        }
        .sortedBy { it.label.lowercase() }
        .toList()
}
