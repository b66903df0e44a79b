/*
 * Collects user-installed apps whose installer is not in a fixed set of store packages into a
 * single LOW finding that lists them. It requires Android 11 or newer, the API level where
 * getInstallSourceInfo appears. It returns nothing when no app qualifies.
 */
package com.welrimex.app.scan

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Apps installed from outside an app store (sideloaded).
 */
class InstallSourceDetector : Detector {
    override val id = "install_source"

    override fun run(context: Context): List<Finding> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()

        val trusted = setOf(
            "com.android.vending",              // Play
            "com.google.android.feedback",      // Play
            "com.amazon.venezia",               // Amazon
            "org.fdroid.fdroid",                // F-Droid
            "com.sec.android.app.samsungapps",  // Samsung
            "com.huawei.appmarket",             // Huawei
            "com.xiaomi.mipicks",               // Xiaomi
        )
        val pm = context.packageManager
        // If listing installed apps throws, the scan treats the device as having none rather than
        // failing.
        val pkgs = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())

        // Each remaining app becomes its label, falling back to the package name, and the
        // resulting names are sorted for display.
        val sideloaded = pkgs
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 } // user apps only
            .filter { it.packageName != context.packageName }
            .filter { app ->
                val installer = runCatching { pm.getInstallSourceInfo(app.packageName).installingPackageName }
                    .getOrNull()
                // A null installer or a failed lookup counts as sideloaded, as does any installer
                // package outside the set.
                installer == null || installer !in trusted
            }
            .mapNotNull { labelFor(context, it.packageName) ?: it.packageName }
            .sorted()

        if (sideloaded.isEmpty()) return emptyList()
        return listOf(
            Finding(
                severity = Severity.LOW,
                title = "${sideloaded.size} app(s) installed outside an app store",
                detail = "These weren't installed from Play / F-Droid / a known store. That's normal for " +
                    "some apps, but stalkerware is almost always sideloaded:\n• " +
                    sideloaded.joinToString("\n• "),
                recommendation = "Review any you don't recognise.",
            )
        )
    }
}
