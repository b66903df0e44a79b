package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for the top-bar share-trail button; forwards to [onShareTrail].
 */
internal class ShareTrailAction(
    private val context: Context,
    private val locPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val peerId: String,
    private val name: String,
    private val snackbar: SnackbarHostState,
    private val clipboard: ClipboardManager,
    private val setAwaiting: (Boolean) -> Unit,
) : () -> Unit {
    /**
     * Arguments are fixed when the handler is constructed. setAwaiting writes the
     * screen's own flag, so onShareTrail's change is seen by the permission callback.
     */
    override fun invoke() = onShareTrail(
        context = context,
        locationPermissionLauncher = locPermLauncher,
        scope = scope,
        peerId = peerId,
        name = name,
        snackbar = snackbar,
        clipboard = clipboard,
        setAwaiting = setAwaiting,
    )
}
