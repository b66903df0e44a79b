/*
 * Stop callback that sets a stopped-sharing status only while sharing is on, then stops the
 * location service and sets the saved status. The saved status replaces any earlier message in the
 * same state.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.trail.TrailLocationService
import com.welrimex.app.trail.TrailStore

internal class StopSharingAndSave(
    private val context: Context,
    private val statusState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (TrailStore.isSharing()) setTrailStatus(statusState, "Stopped sharing.")
        TrailLocationService.stop(context)
        setTrailStatus(statusState, "Trail saved.")
    }
}
