/*
 * Turns the system's enabled-accessibility-services setting into one HIGH finding for each other
 * app that holds such a service. The setting is a colon-separated list of flattened component
 * names. Each entry is parsed, and entries belonging to this app are dropped.
 */
package com.welrimex.app.scan

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Enabled accessibility services — powerful, and the vector stalkerware abuses:
 * a malicious accessibility service can read your screen and drive your device.
 */
class AccessibilityDetector : Detector {
    override val id = "accessibility"

    override fun run(context: Context): List<Finding> {
        val flat = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // Null or blank means no service is enabled, so there is nothing to report.
        if (flat.isNullOrBlank()) return emptyList()

        // Unparseable entries are dropped by mapNotNull, and distinctBy keeps only the first
        // component per package, so an app with several services is reported once.
        return flat.split(":")
            .mapNotNull { ComponentName.unflattenFromString(it) }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { cn ->
                val label = labelFor(context, cn.packageName)
                Finding(
                    severity = Severity.HIGH,
                    title = "Accessibility access: ${label ?: cn.packageName}",
                    detail = "This app can read what's on your screen in any app — including " +
                        "WhatsApp chats — and can simulate taps. It is the most powerful monitoring " +
                        "capability on Android.",
                    packageName = cn.packageName,
                    appLabel = label,
                    recommendation = "If this isn't a genuine accessibility tool you set up, turn it off " +
                        "in Settings > Accessibility, then uninstall the app.",
                )
            }
    }
}
