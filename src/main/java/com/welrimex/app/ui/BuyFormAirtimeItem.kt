/*
 * Renders the airtime amount row of a lazy list from a text state owned by the caller, followed by
 * a hint line giving the naira range taken from BuyApi's limits.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.payments.BuyApi

internal class BuyFormAirtimeItem(
    private val airtimeText: MutableState<String>,
) {
    /** Airtime amount field with a hint showing the allowed range. */
    @Composable
    fun LazyItemScope.Content() {
        // remember keeps one handler across recompositions, and the handler gets the same state
        // whose value the field shows.
        AmountField(airtimeText.value, remember { AirtimeTextHandler(airtimeText) })
        // Only the maximum is grouped by %,d, so 50000 would show as 50,000, while the minimum
        // prints unformatted.
        Text(
            "₦${BuyApi.AIRTIME_MIN} – ₦${"%,d".format(BuyApi.AIRTIME_MAX)}",
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
