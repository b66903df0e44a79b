/*
 * Builds the household screen's lazy list, picking one of three layouts from shared Compose state:
 * create and code-entry items when not in a household, a checking indicator while the roster loads
 * for the first time, or the full roster view with budget, members, night-cap toggle and leave
 * row. The same MutableState objects are passed into every item builder, so changes made there
 * recompose this list. Fixed items come from ComposableSingletonsHouseholdScreenKt.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.welrimex.app.household.Roster
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every state and helper the list items need, and is invoked as the LazyColumn content
 * lambda.
 */
internal class HouseholdLazyContent(
    private val inHouseholdState: MutableState<Boolean>,
    private val nicknameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val rosterState: MutableState<Roster?>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val codeState: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val showQrState: MutableState<Boolean>,
    private val canNightCapState: MutableState<Boolean>,
    private val budgetGbState: MutableState<String>,
    private val nightCapState: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.topSpacer)
        // This return and the one below mean the bottom spacer is added only when a roster or its
        // error text is shown.
        if (!inHouseholdState.value) {
            lazyColumn.item { CreateHouseholdItem(nicknameState, busyState, scope, errorState, context, loadingState, rosterState, inHouseholdState)(this) }
            lazyColumn.item { HouseholdTileContent(nicknameState, this@HouseholdLazyContent.scanLauncher, this@HouseholdLazyContent.codeState, busyState, scope, errorState, context, loadingState, rosterState, inHouseholdState)(this) }
            lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.scanQrHint)
            return
        } else if (loadingState.value && rosterState.value == null) {
            lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.checkingIndicator)
            return
        } else {
            // Reads the state once into a local, so the null check smart-casts and all later items
            // see the same roster.
            val roster = rosterState.value
            if (roster != null) {
                lazyColumn.item { HouseholdItemContent(roster, clipboard, showQrState, scope, canNightCapState, loadingState, context, rosterState, inHouseholdState)(this) }
                lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.settingsTitle)
                lazyColumn.item { BudgetSection(this@HouseholdLazyContent.budgetGbState, busyState, context, scope, loadingState, rosterState, inHouseholdState) }
                lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.membersTitle)
                val members = roster.members
                // One row per member, without keys and with the default (null) content type.
                lazyColumn.items(members.size, null, { _: Int -> null }) { MemberItem(members)(this, it) }
                lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.nightQuietHoursHeader)
                lazyColumn.item { NightCapToggle(this@HouseholdLazyContent.nightCapState, canNightCapState, context) }
                lazyColumn.item { HouseholdLeaveItem(scope, context, rosterState, inHouseholdState, this@HouseholdLazyContent.nightCapState)(this) }
            } else {
                // Reached when in a household with no roster and loading false.
                lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.rosterErrorText)
            }
        }
        lazyColumn.item(content = ComposableSingletonsHouseholdScreenKt.bottomSpacer)
    }
}
