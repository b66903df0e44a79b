/*
 * Wraps a scan activity-result launcher as a no-argument click callback that hands it to
 * launchScan on every press.
 */
package com.welrimex.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** Scan button callback. */
internal class ScanButtonHandler(
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) : () -> Unit {
    override fun invoke() {
        launchScan(scanLauncher)
    }
}
