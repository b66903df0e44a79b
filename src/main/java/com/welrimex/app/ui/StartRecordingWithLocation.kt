/*
 * Callback that gives withLocation a new StartRecording on each call, along with the permission
 * launcher and the pending-action slot. withLocation then decides, through the launcher and that
 * slot, when the recording action runs.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class StartRecordingWithLocation(
    private val context: Context,
    private val statusState: MutableState<String?>,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingActionState: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        withLocation(context, permLauncher, pendingActionState, StartRecording(context, statusState))
    }
}
