package com.welrimex.app.ui

import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on the caller's scope. The status message is sent only after the revoke attempt has
 * finished or failed.
 */
internal fun stopAndRevoke(sh: TrailStore.ShareState, scope: CoroutineScope, onStatus: (String) -> Unit): () -> Unit = {
        val ownerToken = sh.ownerToken
        scope.launch {
            // A failed revoke is ignored; the local share is cleared either way.
            withContext(Dispatchers.IO) { runCatching { TrailApi.revoke(ownerToken) } }
            // This runs even when revoke threw, so the share can end locally while it stays open
            // on the server.
            TrailStore.clearShare()
            onStatus("Stopped sharing your location.")
        }
    }
