/*
 * Click handler that stores the typed budget in HouseholdPrefs, then launches refresh on the given
 * scope with the loading, roster and membership states.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.Roster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HouseholdRefreshAction(
    private val context: android.content.Context, private val scope: kotlinx.coroutines.CoroutineScope,
    private val budgetGb: MutableState<String>, private val loading: MutableState<Boolean>,
    private val roster: MutableState<Roster?>, private val inHousehold: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Text that does not parse, such as an empty field or "1.2.3", is saved as 0f.
        HouseholdPrefs.setBudgetGb(context, budgetGb.value.toFloatOrNull() ?: 0f)
        scope.launch { refresh(loading, context, roster, inHousehold) }
    }
}
