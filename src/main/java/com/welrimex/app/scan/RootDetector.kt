/*
 * Looks for three independent root signals (su binaries at fixed paths, a test-keys build tag and
 * known root-manager packages) and folds whichever fired into one MEDIUM finding, or returns an
 * empty list when none did.
 */
package com.welrimex.app.scan

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Heuristic root check. Root lets ANOTHER installed app hold superuser rights
 * and silently defeat Android's per-app sandbox, reading other apps' private
 * data. Only positive indicators are reported; a clean result proves nothing.
 */
class RootDetector : Detector {
    override val id = "root"

    override fun run(context: Context): List<Finding> {
        val paths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/vendor/bin/su"
        )
        // Each existence check is wrapped so that a failure on one path counts as absent rather
        // than aborting the detector, and any() stops at the first hit.
        val suBinary = paths.any { runCatching { File(it).exists() }.getOrDefault(false) }
        // Build.TAGS can be null, and comparing the result with true turns null into false.
        val testKeys = Build.TAGS?.contains("test-keys") == true
        val managers = listOf(
            "com.topjohnwu.magisk",      // Magisk
            "eu.chainfire.supersu",      // SuperSU
            "com.koushikdutta.superuser",// Superuser
            "com.noshufou.android.su"
        )
        val managerPresent = managers.any { pkg ->
            runCatching {
                // getPackageInfo throws when the package isn't found, which runCatching maps to
                // false.
                context.packageManager.getPackageInfo(pkg, 0); true
            }.getOrDefault(false)
        }

        if (suBinary || testKeys || managerPresent) {
            // Signals keep a fixed order, so an su binary plus a manager app gives "su binary
            // present, root-manager app installed".
            val signals = buildList {
                if (suBinary) add("su binary present")
                if (testKeys) add("test-keys build")
                if (managerPresent) add("root-manager app installed")
            }
            return listOf(
                Finding(
                    severity = Severity.MEDIUM,
                    title = "Device appears to be rooted",
                    detail =
                        "Indicators: ${signals.joinToString(", ")}. Root lets apps bypass " +
                            "Android's app sandbox and read other apps' data directly. " +
                            "(This check is best-effort and can be hidden.)",
                    recommendation = "If you didn't root this phone yourself, treat it as a serious red flag."
                )
            )
        }
        return emptyList()
    }
}
