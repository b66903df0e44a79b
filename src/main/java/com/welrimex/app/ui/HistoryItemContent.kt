/*
 * Draws the item at index as a HistoryRow, using the given date formatter.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.payments.OrderState
import java.text.SimpleDateFormat

@Composable
internal fun HistoryItemContent(scope: LazyItemScope, index: Int, items: List<Any?>, fmt: SimpleDateFormat) {
    // Any item that is not an OrderState throws ClassCastException here.
    val state = items[index] as OrderState
    HistoryRow(state, fmt)
}
