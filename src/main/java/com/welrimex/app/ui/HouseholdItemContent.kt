/*
 * Draws the household card as one lazy-list item, reading the member count, cap and invite code
 * from the roster snapshot it was built with. The header compares members to cap, the invite row
 * offers copy and QR actions, and an upgrade section appears only while a code exists and the cap
 * is under 10. This code never changes the clipboard, QR flag, scope, loading or roster states
 * itself; it hands them to the click actions, which are built anew on each composition.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.entitlement.UnlockProButton
import com.welrimex.app.household.Roster
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

internal class HouseholdItemContent(
    private val roster: Roster, private val clipboard: ClipboardManager,
    private val showQr: MutableState<Boolean>, private val scope: kotlinx.coroutines.CoroutineScope,
    private val canNightCap: MutableState<Boolean>, private val loading: MutableState<Boolean>,
    private val context: android.content.Context, private val rosterState: MutableState<Roster?>,
    private val inHousehold: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) { Tile(spacing = 6.dp) {
                                // SpaceBetween keeps the title at the left edge and the line count
                                // at the right, both centred vertically.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Text("Household", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                                    // Shows members against cap, so three members on a cap of 5
                                    // read "3/5 lines".
                                    Text("${roster.members.size}/${roster.cap} lines", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Text("Invite code: ${roster.code}", style = MaterialTheme.typography.bodyMedium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    OutlinedButton(onClick = CopyCodeAction(clipboard, roster)) { Text("Copy code") }
                                    // Copy code is offered even when the code is blank, while Show
                                    // QR needs a non-blank code.
                                    if (roster.code.isNotBlank()) Button(onClick = ShowQrAction(showQr)) { Text("Show QR") }
                                }
                                // Upgrade offers are shown until the top plan (10 lines) is reached
                                if (roster.code.isNotBlank() && roster.cap < 10) {
                                    // The label comes from the cap alone: a cap of 5 to 9 reads
                                    // Family and anything lower reads Free, so a cap of 3 gives
                                    // "Plan: Free".
                                    val plan = if (roster.cap >= 5) "Family" else "Free"
                                    // A member count at or above the cap counts as full, so 5
                                    // members on a cap of 5 switch the text to the full wording
                                    // and its colour to WARN.
                                    val full = roster.members.size >= roster.cap
                                    Text(
                                        if (full) "Plan: $plan — full at ${roster.cap} lines. Upgrade to add more."
                                        else "Plan: $plan · up to ${roster.cap} lines. Upgrade to add more family lines.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (full) WARN else MaterialTheme.colorScheme.onSurfaceVariant)
                                    // The Family offer only appears below 5 lines. Family Plus is
                                    // offered for any cap under 10.
                                    // Reloads the household after the upgrade flow so the new
                                    // cap is shown; the unlock also opens the night cap.
                                    if (roster.cap < 5) UnlockProButton("household", "Upgrade to Family (5 lines)", NightCapAction(scope, canNightCap, loading, context, rosterState, inHousehold))
                                    // With a cap of 3 both upgrade buttons render, and with a cap
                                    // of 7 only this one does. It passes RetryAction where the
                                    // Family button passes NightCapAction, with the same states.
                                    UnlockProButton("household_plus", "Upgrade to Family Plus (10 lines)", RetryAction(scope, canNightCap, loading, context, rosterState, inHousehold))
                                }
        } }
}
