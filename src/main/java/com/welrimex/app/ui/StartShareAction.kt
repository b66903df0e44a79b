/*
 * Returns a click handler that, each time it runs, launches a coroutine to ask the server for a
 * share on the IO dispatcher. On success it saves the share, starts a recording if none is active
 * and keeps the location service running. It reports progress and errors through onStatus.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailLocationService
import com.welrimex.app.trail.TrailStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun startAndShare(
    scope: CoroutineScope,
    label: String,
    context: Context,
    onStatus: (String) -> Unit,
): () -> Unit = {
        scope.launch {
            onStatus("Starting share…")
            val res = withContext(Dispatchers.IO) { TrailApi.createShare(context, label) }
            // A response with ok set but any required field null is treated as a failure.
            if (res.ok && res.ownerToken != null && res.code != null && res.shareId != null) {
                TrailStore.setShare(TrailStore.ShareState(res.ownerToken, res.shareId, res.code, label, res.expiresAt))
                if (TrailStore.recording.value == null) TrailStore.startRecording(label.ifBlank { "Live share" })
                TrailLocationService.ensureRunning(context)
                onStatus("Sharing started. To keep sharing when your screen is off, set this app's location to \"Allow all the time\" in Android Settings.")
            } else {
                onStatus(res.error ?: "Couldn't start sharing.")
            }
        }
    }
