/*
 * Reads the managed package set from state and fetches today's per-app usage from UsageTracker,
 * passing the optional per-GB price through.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.focus.UsageTracker

internal suspend fun AppsTodayLoader(
    context: Context,
    pricePerGb: Double?,
    managedState: MutableState<Set<String>>,
): List<UsageTracker.AppToday> {
    return UsageTracker.appsToday(context, focusScreenManaged(managedState), pricePerGb)
}
