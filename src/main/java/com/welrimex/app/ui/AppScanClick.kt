package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.fraudshield.FraudShield
import com.welrimex.fraudshield.AppFinding
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scans the installed apps against the loaded threat intel off the main thread. */
internal class AppScanClick(
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val intel: MutableState<ThreatIntel?>,
    private val context: Context,
    private val apps: MutableState<List<AppFinding>>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the flag is already true before the coroutine starts.
        scanning.value = true
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                val i = intel.value
                // Null intel yields an empty result instead of a scan.
                if (i == null) emptyList() else FraudShield.scanInstalledApps(context, i)
            }
            // Published after the IO block returns, back on the scope's dispatcher.
            apps.value = res
            scanning.value = false
        }
    }
}
