/*
 * Reads the secure setting that lists enabled notification listeners and emits one HIGH finding
 * for each other app holding that access. Parsing mirrors the accessibility check: component names
 * are split on colons, invalid ones are dropped, this app is excluded, and each package is
 * reported once.
 */
package com.welrimex.app.scan

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Apps with notification-listener access — they receive the full content of every
 * notification on the device (other messaging apps show their messages in it).
 */
class NotificationListenerDetector : Detector {
    override val id = "notification_listener"

    override fun run(context: Context): List<Finding> {
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        // Null or blank means no listener is enabled, so the result is empty.
        if (flat.isNullOrBlank()) return emptyList()

        return flat.split(":")
            .mapNotNull { ComponentName.unflattenFromString(it) }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { cn ->
                val label = labelFor(context, cn.packageName)
                // The title falls back to the package name when no label resolves.
                Finding(
                    severity = Severity.HIGH,
                    title = "Reads your notifications: ${label ?: cn.packageName}",
                    detail = "This app can read the content of every notification — including " +
                        "WhatsApp and SMS message previews — even while the phone is locked.",
                    packageName = cn.packageName,
                    appLabel = label,
                    recommendation = "Revoke under Settings > Notifications > Notification access " +
                        "(or Device & app notifications), then uninstall if you don't recognise it.",
                )
            }
    }
}
