/*
 * Lazy-list item rendering one stat tile from fixed totals; only managed is state, so the app
 * count updates live.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.ui.components.StatTile

// Headline stat: screen time today, managed-app count and today's data cost.
internal class ScreenTimeStatItem(
    private val totalMs: Long,
    private val totalNaira: Double,
    private val managed: MutableState<Set<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        // The data suffix appears only when totalNaira is positive and is truncated, e.g. 3 apps
        // and 12.9 give "3 app(s) managed" plus ngnInt of 12.
        StatTile(
            "Screen time today · managed apps",
            fmtDuration(totalMs),
            subtitle = "${managed.value.size} app(s) managed" + if (totalNaira > 0) " · ≈${totalNaira.toInt().ngnInt()} in data today" else "")
    }
}
