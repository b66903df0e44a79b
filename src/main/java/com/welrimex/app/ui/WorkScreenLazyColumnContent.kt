/*
 * Builds the work screen's lazy list from shared MutableState values, acting as a function over a
 * LazyListScope. Each call reads enrolled and locked while adding items, so the set of items
 * changes only when the list is built again. The same state objects are handed to the enrollment
 * item and the leave button, so they share one state with this builder.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope

/**
 * Items of the work screen's lazy column: the enrollment form while not
 * enrolled, otherwise the lock notice and capped apps plus the enrolled-only
 * actions.
 */
internal class WorkScreenLazyColumnContent(
    private val enrolled: MutableState<Boolean>,
    private val codeInput: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
    private val loading: MutableState<Boolean>,
    private val scanLauncher:
        ManagedActivityResultLauncher<
            ScanOptions,
            ScanIntentResult,
        >,
) : Function1<LazyListScope, Unit> {
    /**
     * Items are added in a fixed order. When enrolled and locked, the list is header, lock notice,
     * tile, four info items, leave button, org reference and footer, ten items in all. When not
     * enrolled, it is header, enrollment form, four info items and footer, seven items.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item(content = ComposableSingletonsWorkScreenKt.headerItem)
        if (!enrolled.value) {
            listScope.item {
                WorkEnrollItem(
                    codeInput = codeInput,
                    busy = busy,
                    scope = scope,
                    context = context,
                    enrolled = enrolled,
                    locked = locked,
                    cappedLabels = cappedLabels,
                    loading = loading,
                    scanLauncher = scanLauncher,
                )
            }
        } else {
            if (locked.value) {
                listScope.item(content = ComposableSingletonsWorkScreenKt.lockedNoticeItem)
            }
            listScope.item {
                // The tile receives only locked and cappedLabels, not the enrollment, busy or
                // loading state.
                with(WorkScreenTileItem(locked = locked, cappedLabels = cappedLabels)) { Item() }
            }
        }
        listScope.item(content = ComposableSingletonsWorkScreenKt.firstInfoItem)
        listScope.item(content = ComposableSingletonsWorkScreenKt.secondInfoItem)
        listScope.item(content = ComposableSingletonsWorkScreenKt.thirdInfoItem)
        listScope.item(content = ComposableSingletonsWorkScreenKt.fourthInfoItem)
        // Checked again after the info items so the enrolled-only actions sit below them and above
        // the footer.
        if (enrolled.value) {
            listScope.item {
                with(LeaveWorkPolicyButton(
                    busy = busy,
                    scope = scope,
                    context = context,
                    enrolled = enrolled,
                    locked = locked,
                    cappedLabels = cappedLabels,
                    loading = loading,
                )) { Item() }
            }
            listScope.item { with(OrgRefItem(context = context)) { Item() } }
        }
        listScope.item(content = ComposableSingletonsWorkScreenKt.footerItem)
    }
}
