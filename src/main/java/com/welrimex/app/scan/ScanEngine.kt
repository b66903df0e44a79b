package com.welrimex.app.scan

import android.content.Context

/**
 * Runs the configured [Detector]s and assembles a [ScanResult].
 *
 * A failing detector never fails the whole scan: its exception is turned into
 * an [Severity.INFO] finding ("check skipped") so the user still gets a
 * complete picture from the rest. Detectors are run synchronously.
 */
class ScanEngine(private val detectors: List<Detector>) {

    fun scan(context: Context): ScanResult {
        // flatMap keeps detector order and sortedBy is stable, so findings of equal severity stay
        // in detector order.
        val findings = detectors.flatMap { detector ->
            runCatching { detector.run(context) }
                .getOrElse { err ->
                    listOf(
                        Finding(
                            severity = Severity.INFO,
                            title = "Check skipped: ${detector.id}",
                            detail = err.message ?: "This check couldn't run on this device."
                        )
                    )
                }
        }.sortedBy { it.severity.ordinal }  // CRITICAL first … INFO last.

        // A failed package query reports 0 apps instead of failing the scan; this count comes from
        // its own query, separate from any detector's.
        val appsScanned = runCatching {
            context.packageManager.getInstalledPackages(0).size
        }.getOrDefault(0)

        return ScanResult(
            findings = findings,
            appsScanned = appsScanned,
            timestampMillis = System.currentTimeMillis()
        )
    }

    companion object {
        /** The default detector set used by the app. */
        fun default(): ScanEngine = ScanEngine(
            listOf(
                AccessibilityDetector(),
                NotificationListenerDetector(),
                DeviceAdminDetector(),
                StalkerwareDetector(),
                InstallSourceDetector(),
                RootDetector()
            )
        )
    }
}
