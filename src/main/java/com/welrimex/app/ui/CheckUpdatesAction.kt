/*
 * Runs an update check from the UI: it resets the three Compose states, runs the detailed check on
 * the IO dispatcher, then turns the result into a status message and, when a newer version exists,
 * the update info.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CheckUpdatesAction(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val available: MutableState<UpdateChecker.UpdateInfo?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        checking.value = true
        // Status and available are cleared first, so an old message or install offer from an
        // earlier check is never shown while this check runs.
        status.value = ""
        available.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) { UpdateChecker.checkDetailed(context) }
            // checking is cleared before the result is examined, so the busy state ends whatever
            // the outcome.
            checking.value = false
            when (result) {
                is UpdateChecker.CheckResult.Available -> {
                    available.value = result.info
                    status.value = "Update available: v${result.info.versionName}"
                }
                UpdateChecker.CheckResult.UpToDate -> status.value = "You're on the latest version."
                UpdateChecker.CheckResult.Failed -> status.value = "Couldn't check for updates. Try again."
            }
        }
    }
}
