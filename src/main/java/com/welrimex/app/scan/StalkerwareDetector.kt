/*
 * Loads the indicator set, lists installed package names and emits one CRITICAL finding for each
 * installed package found in the set, labelled via labelFor and falling back to the package name
 * when it returns null.
 */
package com.welrimex.app.scan

import android.content.Context

/**
 * Flags installed packages that match a known stalkerware / monitoring
 * indicator list, matched by package name against the list bundled in
 * assets/stalkerware_packages.txt.
 */
class StalkerwareDetector : Detector {
    override val id = "stalkerware"

    override fun run(context: Context): List<Finding> {
        val iocs = StalkerwareIocs.load(context)
        // An empty set, which is also what a failed load yields, skips the package query entirely.
        if (iocs.isEmpty()) return emptyList()

        val pm = context.packageManager
        // If listing packages fails, the scan sees no apps and so reports no matches rather than
        // an error.
        val installed = runCatching { pm.getInstalledPackages(0) }.getOrDefault(emptyList())
        val installedNames = installed.map { it.packageName }
        val matches = installedNames.filter { it in iocs }

        return matches.map { pkg ->
            val label = labelFor(context, pkg)
            Finding(
                severity = Severity.CRITICAL,
                title = "Known monitoring app: ${label ?: pkg}",
                detail =
                    "The package \"$pkg\" matches a known stalkerware / monitoring signature.",
                packageName = pkg,
                appLabel = label,
                recommendation =
                    "Don't delete it impulsively — it may be evidence and removing it can " +
                        "alert whoever installed it. Read the safety guidance first."
            )
        }
    }
}
