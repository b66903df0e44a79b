package com.welrimex.app.scan

/**
 * highestSeverity is null when findings is empty; the lowest ordinal is the most urgent.
 */
data class ScanResult(
    val findings: List<Finding>,
    val appsScanned: Int,
    val timestampMillis: Long
) {
    /** Worst severity present — drives the headline status. */
    val highestSeverity: Severity?
        get() = findings.minByOrNull { it.severity.ordinal }?.severity
}
