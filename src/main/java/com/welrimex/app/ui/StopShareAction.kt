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
            val revoked = withContext(Dispatchers.IO) { runCatching { TrailApi.revoke(ownerToken) }.getOrDefault(false) }
            // The local share is cleared either way; a failed revoke is said, as the share can stay
            // open on the server until it expires.
            TrailStore.clearShare()
            onStatus(if (revoked) "Stopped sharing your location."
                else "Stopped sharing here, but the server wasn't told; the link stays open until it expires.")
        }
    }
