package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for the top-bar share-trail button; forwards to [onShareTrail].
 */
private class ShareTrailAction(
    private val context: Context,
    private val locPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val peerId: String,
    private val name: String,
    private val snackbar: SnackbarHostState,
    private val clipboard: ClipboardManager,
    private val awaitingLocPerm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments are fixed when the handler is constructed. awaitingLocPerm is a MutableState, so a
     * change made through it by onShareTrail is seen by every holder of that state.
     */
    override fun invoke() = onShareTrail(
        context = context,
        locPermLauncher = locPermLauncher,
        scope = scope,
        peerId = peerId,
        name = name,
        snackbar = snackbar,
        clipboard = clipboard,
        awaitingLocPerm = awaitingLocPerm,
    )
}
