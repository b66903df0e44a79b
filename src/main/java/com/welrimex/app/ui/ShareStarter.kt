/*
 * Starts the trail checkout by running shareCheckout on the IO dispatcher, then clears the busy
 * flag and either opens the returned authorization URL in a tab or stores an error message.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startShare(
    ctx: Context,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        com.welrimex.app.ui.shareCheckout(ctx)
    }
    com.welrimex.app.ui.setShareBusy(busyState, false)
    val url = result.authorizationUrl
    // Success and a non-null URL are both required, so a successful result with no URL is shown as
    // an error.
    if (result.isSuccess && url != null) {
        openTab(ctx, url)
    } else {
        // The result's own error is used when present, otherwise a fixed retry message.
        com.welrimex.app.ui.setShareError(
            errState,
            result.error ?: "Couldn't start checkout — please try again.",
        )
    }
}
