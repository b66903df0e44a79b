/*
 * Runs the leave-policy action when invoked as a no-argument callback. It marks the screen busy,
 * then, in the given scope, leaves on the IO dispatcher and continues on the scope's own context.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.work.WorkApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LeaveWorkPolicyClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val enrolled: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
    private val loading: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        busy.value = true
        scope.launch {
            withContext(Dispatchers.IO) { WorkApi.leave(context) }
            showToast(context, "Left the work policy")
            // Busy is cleared only after the reload call returns, which keeps the button disabled
            // through the whole sequence.
            reloadWork(context, enrolled, locked, cappedLabels, loading)
            busy.value = false
        }
    }
}
