/*
 * Reports each active device administrator other than this app as a finding, ranking device and
 * profile owners above ordinary admins. The DevicePolicyManager is fetched once and reused for the
 * admin list and both ownership checks. A missing service or a null admin list yields no findings.
 */
package com.welrimex.app.scan

import android.app.admin.DevicePolicyManager
import android.content.Context

/** Active device administrators — can lock, wipe, or silently enforce policy. */
class DeviceAdminDetector : Detector {
    override val id = "device_admin"

    override fun run(context: Context): List<Finding> {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return emptyList()
        val admins = dpm.activeAdmins ?: return emptyList()

        return admins.filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { cn ->
                val label = labelFor(context, cn.packageName)
                // Ownership checks are wrapped in runCatching, so a call that throws counts as
                // "not an owner" instead of aborting the scan.
                val isOwner = runCatching { dpm.isDeviceOwnerApp(cn.packageName) }.getOrDefault(false)
                val isProfileOwner = runCatching { dpm.isProfileOwnerApp(cn.packageName) }.getOrDefault(false)
                // Device owner wins if both checks pass. For example, a profile-only owner gets
                // the work-profile title with CRITICAL severity.
                val kind = when {
                    isOwner -> "Device owner"
                    isProfileOwner -> "Work-profile owner"
                    else -> "Device admin"
                }
                val severity = if (isOwner || isProfileOwner) Severity.CRITICAL else Severity.HIGH
                Finding(
                    severity = severity,
                    title = "$kind: ${label ?: cn.packageName}",
                    detail = "Holds device-administration power — it can lock or wipe the device, " +
                        "enforce policy, and resist being uninstalled.",
                    packageName = cn.packageName,
                    appLabel = label,
                    recommendation = "Review under Settings > Security > Device admin apps. Don't " +
                        "remove a legitimate work/MDM profile if this is a managed work phone.",
                )
            }
    }
}
