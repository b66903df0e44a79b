/*
 * Builds the focus screen's rows inside a LazyListScope, choosing which items to emit from the
 * states passed in. A hero panel always comes first and a consent note always last. Without usage
 * access, only the usage tile sits between them. With access, the list shows screen-time totals,
 * accessibility and downtime items, and a managed-apps header. Then come one row per entry of
 * today's usage, or a placeholder when nothing is managed, followed by an add button and review
 * info. Click handlers are the small action classes, remembered so recompositions reuse them.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welrimex.app.focus.UsageTracker
import com.welrimex.app.ui.components.ListRowTile

internal fun LazyListScope.FocusScreenLazyListContent(
    context: Context,
    hasUsageState: MutableState<Boolean>,
    versionState: MutableIntState,
    totalMs: Long,
    totalNaira: Double,
    managedState: MutableState<Set<String>>,
    a11yState: MutableState<Boolean>,
    showDowntimeState: MutableState<Boolean>,
    todayState: State<List<UsageTracker.AppToday>>,
    editPkgState: MutableState<String?>,
    showAddState: MutableState<Boolean>,
) {
    item { HeroPanel() }

    // The branch is chosen from the current usage flag on every composition, so granting access
    // switches the whole middle section over.
    if (!focusScreenHasUsage(hasUsageState)) {
        // UsageTileItem returns content that is invoked right away with the item scope as its
        // argument; the other section items use the same pattern.
        item { UsageTileItem(context, hasUsageState, versionState)(this) }
    } else {
        item { ScreenTimeStatItem(totalMs, totalNaira, managedState)(this) }
        item { AccessibilityItem(a11yState, context)(this) }
        item { DowntimeItem(showDowntimeState, versionState)(this) }

        item {
            Column {
                Text("Managed apps", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Toggle an app to enforce its allowance and earn coins. Tap Manage on a row to edit or remove it; Add includes ANY installed app.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        val managed = focusScreenManaged(managedState)
        // The placeholder depends on the managed set, while the rows below come from today's list.
        // A non-empty managed set paired with an empty usage list therefore shows neither.
        if (managed.isEmpty()) {
            item {
                ListRowTile(
                    title = "No managed apps yet",
                    subtitle = "Tap Add to manage an allowance for any installed app.",
                )
            }
        } else {
            val today = focusScreenToday(todayState)
            // remember(item) rebuilds the edit action only when a row's item changes, so each row
            // keeps a callback bound to its own app across recompositions.
            items(today) { item ->
                ListRowTile(
                    title = item.label,
                    subtitle = appLine(context, item),
                    // Tapping a row opens the editor for that app.
                    onClick = remember(item) { EditPackageAction(item, editPkgState) },
                    trailing = { Text("Manage") },
                )
            }
        }

        item {
            OutlinedButton(
                onClick = remember { ShowAddAction(showAddState) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("+ Add managed app") }
        }
        item { ReviewStopInfo() }
    }

    item { ConsentNote() }
}
