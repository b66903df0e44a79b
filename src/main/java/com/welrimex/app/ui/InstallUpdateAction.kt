/*
 * Downloads, verifies and installs an update on the IO dispatcher, with installing set to true
 * while this runs.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.update.UpdateChecker
import com.welrimex.app.update.UpdateInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InstallUpdateAction(
    private val scope: CoroutineScope,
    private val installing: MutableState<Boolean>,
    private val context: Context,
    private val u: UpdateChecker.UpdateInfo,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        installing.value = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { UpdateInstaller.downloadVerifyInstall(context, u) }
            // installing is reset before the result is examined, so the label returns to its idle
            // text after success or failure.
            installing.value = false
            // Only a failure writes to status, using a fixed text when the exception has no
            // message.
            r.onFailure { status.value = it.message ?: "Update failed." }
        }
    }
}
