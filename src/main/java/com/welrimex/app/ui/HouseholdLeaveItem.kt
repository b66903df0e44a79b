/*
 * A composable lazy-list item that draws one outlined button, and its click launches a coroutine
 * in the caller's scope. That coroutine writes into the three MutableState holders the caller
 * passed in, so the caller's screen recomposes once they are reset.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.NightCap
import com.welrimex.app.household.Roster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The leave/delete button under the member list.
//
// Unlinks this device on the IO dispatcher, then turns off the night cap,
// clears the stored household and resets the screen state.
internal class HouseholdLeaveItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val roster: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
    private val nightCap: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The label comes from HouseholdPrefs.isOwner during composition, so the owner sees a
        // delete button and other members see a leave button.
        OutlinedButton(onClick = {
            scope.launch {
                // Only the unlink runs on IO; the coroutine then resumes in the scope's own
                // context. If unlink throws, none of the later steps run.
                withContext(Dispatchers.IO) { HouseholdApi.unlink(context) }
                NightCap.disable(context)
                HouseholdPrefs.clear(context)
                roster.value = null
                inHousehold.value = false
                nightCap.value = false
            }
        }) { Text(if (HouseholdPrefs.isOwner(context)) "Delete household" else "Leave household") }
    }
}
