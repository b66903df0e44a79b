/*
 * Builds a no-argument callback that sets a shared night-cap flag, then starts a household refresh
 * in the caller's coroutine scope using the caller's state holders.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.household.Roster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Allows the night cap, then refreshes the household state.
 */
class NightCapAction(
    private val scope: CoroutineScope,
    private val canNightCap: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val roster: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        canNightCap.value = true
        // launch returns at once, so the flag is already set when refresh begins, whatever refresh
        // later does.
        scope.launch { refresh(loading, context, roster, inHousehold) }
    }
}
