/*
 * Renders one lazy-list item where the user enters a nickname and creates a household, with all
 * state held in MutableState objects that the caller passes in. A tap sets busy, clears error and
 * launches a coroutine on the given scope that calls HouseholdApi.create on the IO dispatcher. A
 * non-null result is saved to HouseholdPrefs before refresh is called with loading, roster and
 * inHousehold. A null result sets error instead.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.Roster
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CreateHouseholdItem(
    private val nickname: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val roster: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        Tile(spacing = 8.dp) {
            Text(
                "One view for the whole house",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                "See every line's data in one place — across MTN, Glo, Airtel, 9mobile — " +
                    "with weekly budgets and alerts before anyone runs dry. Your usage is metered on your " +
                    "phone; only a coarse summary (used vs budget) is shared with your household. " +
                    "No bank-style charges.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it.take(40) },
                label = { Text("Your nickname") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The button is off while a create call is in flight, which blocks double submits, and
            // also while the nickname is empty or only whitespace, such as three spaces.
            val buttonEnabled = !busy.value &&
                nickname.value.isNotBlank()
            Button(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Run the create call off the main thread.
                        val created = withContext(Dispatchers.IO) {
                            HouseholdApi.create(context, nickname.value)
                        }
                        // Busy is cleared before branching, so the button works again after both
                        // success and failure.
                        busy.value = false
                        if (created != null) {
                            // This branch runs only on a non-null result and stores the first
                            // component of that result together with the flag true.
                            HouseholdPrefs.setHousehold(context, created.first, true)
                            HouseholdPrefs.setNickname(context, nickname.value)
                            refresh(loading, context, roster, inHousehold)
                        } else {
                            error.value = "Couldn't create the household. Try again."
                        }
                    }
                },
                enabled = buttonEnabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label follows busy, so it reads Creating… from the tap until the call
                // returns.
                Text(if (busy.value) "Creating…" else "Create a household")
            }
        }
    }
}
