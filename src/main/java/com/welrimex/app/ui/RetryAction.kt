/*
 * Does the same two steps as the night cap action: it sets the shared canNightCap flag, then
 * launches refresh with the caller's state holders.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.household.Roster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Retry: allows the night cap, then refreshes the household state.
 */
class RetryAction(
    private val scope: CoroutineScope,
    private val canNightCap: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val roster: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        canNightCap.value = true
        // The flag write happens on the calling thread before this coroutine is even scheduled.
        scope.launch { refresh(loading, context, roster, inHousehold) }
    }
}
