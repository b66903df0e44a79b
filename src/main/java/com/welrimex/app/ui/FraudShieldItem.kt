/*
 * Holds two Compose entry points that share the name FraudShieldItem. The extension function draws
 * the link-checking tile. Its text, progress flag and verdicts live in caller-owned MutableState
 * objects, and the button starts runCheck with the same holders. The class draws a compact list
 * row whose click is routed through onDetail by a FraudShieldClick handler.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.Tile
import com.welrimex.fraudshield.LinkVerdict
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.runtime.remember
import com.welrimex.app.ui.components.ListRowTile

@Composable
fun LazyItemScope.FraudShieldItem(
    input: MutableState<String>,
    checking: MutableState<Boolean>,
    scope: CoroutineScope,
    intel: MutableState<ThreatIntel?>,
    context: Context,
    verdicts: MutableState<List<LinkVerdict>?>,
) {
    Tile(spacing = 10.dp) {
        Text("Check a link or message", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge)
        Text(
            "Paste a link or the whole SMS. Welrimex checks every link against " +
                "its threat list and phishing heuristics — on your device.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Edits reach input only through inputChangeHandler. The field shows between two and six
        // lines of text.
        OutlinedTextField(
            value = input.value,
            onValueChange = inputChangeHandler(input),
            modifier = Modifier.fillMaxWidth(),
            label = {},
            maxLines = 6,
            minLines = 2,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button stays disabled while a check is running or the text is blank or
            // whitespace. This means the button cannot start a second runCheck during a check, nor
            // one on empty input.
            Button(
                enabled = !checking.value && input.value.isNotBlank(),
                onClick = runCheckAction {
                    runCheck(scope, intel, input, checking, context, verdicts)
                },
            ) { CheckButtonLabel(checking) }
            // The spinner sits beside the button only while checking is true, with a 12 dp gap
            // before it.
            if (checking.value) {
                Spacer(Modifier.width(12.dp))
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        }
        // Shown only while idle and once a check has run (null: none yet), so typed text that
        // was never checked is not reported as finding no links.
        if (verdicts.value?.isEmpty() == true && !checking.value && input.value.isNotBlank()) {
            Text("No links found in that text.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // Each verdict gets its own VerdictRow in list order. A null list draws nothing, while an
        // empty list relies on the message above.
        verdicts.value?.forEach { VerdictRow(it) }
    }
}

// Fraud Shield row.
// Subtitle: "Check links & SMS · spot fake bank apps".
internal class FraudShieldItem(private val onDetail: (DetailRoute) -> Unit) {
    /**
     * Receives the LazyItemScope as an ordinary argument, so callers invoke the instance like a
     * function inside a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The handler is remembered with onDetail as its key. It is kept across recompositions and
        // rebuilt only when a different onDetail is passed.
        val onClick = remember(onDetail) { FraudShieldClick(onDetail) }
        ListRowTile(
            title = "Fraud Shield",
            subtitle = "Check links & SMS · spot fake bank apps",
            icon = Icons.Filled.GppMaybe,
            onClick = onClick,
        )
    }
}
