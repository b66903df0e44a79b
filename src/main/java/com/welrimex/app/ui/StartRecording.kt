/*
 * Callback that begins a recording named "Trail" plus the current clock time, makes sure the
 * location service is running, and reports the start in the status state.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.trail.TrailLocationService
import com.welrimex.app.trail.TrailStore

internal class StartRecording(
    private val context: Context,
    private val statusState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        TrailStore.startRecording("Trail ${fmtClock(System.currentTimeMillis())}")
        TrailLocationService.ensureRunning(context)
        setTrailStatus(statusState, "Recording started. A notification shows while it's on.")
    }
}
