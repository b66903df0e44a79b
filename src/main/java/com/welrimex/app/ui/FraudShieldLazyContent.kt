/*
 * Builds the Fraud Shield screen as a lazy-list builder: a header, then either an unlock tile or
 * the text-check item plus a banking-app scan tile, then a footer. The state holders come from the
 * caller and are either read here or passed on to the items and the scan click handler. The scan
 * tile reads scanning and apps inside its item, so it updates when those values change.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.Tile
import com.welrimex.fraudshield.AppFinding
import com.welrimex.fraudshield.LinkVerdict
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type so an instance can be passed directly as a lazy list's content
 * lambda.
 */
class FraudShieldLazyContent(
    private val unlocked: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val checking: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val intel: MutableState<ThreatIntel?>,
    private val context: Context,
    private val verdicts: MutableState<List<LinkVerdict>?>,
    private val scanning: MutableState<Boolean>,
    private val apps: MutableState<List<AppFinding>?>
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        listScope.item { FraudShieldHeader() }
        // While locked, the list has exactly three items (header, unlock tile, footer), and the
        // check and scan items are never created.
        if (!unlocked.value) {
            listScope.item { TileItem(unlocked) }
        } else {
            listScope.item { FraudShieldItem(input, checking, scope, intel, context, verdicts) }
            listScope.item {
                Tile(spacing = 8.dp) {
                    Text(
                        "Banking-app check",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        "Scan installed apps for fake or cloned banking apps \u2014 checks app signatures and names against the official ones. Reads only app metadata; no content.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The button is disabled while scanning is true, so a second scan cannot
                        // be started from here until that flag is cleared elsewhere.
                        Button(
                            onClick = AppScanClick(scope, scanning, intel, context, apps),
                            enabled = !scanning.value
                        ) {
                            Text(if (scanning.value) "Scanning\u2026" else "Scan banking apps")
                        }
                        // The label and the spinner read the same flag, so they always switch
                        // together.
                        if (scanning.value) {
                            Spacer(Modifier.width(12.dp))
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        }
                    }
                    // Nothing is shown until a scan has produced a result.
                    val list = apps.value
                    if (list != null) {
                        // A null apps value means no result yet and shows nothing, while an empty
                        // list shows the green all-clear line.
                        if (list.isEmpty()) {
                            Text(
                                "\u2705 No fake or cloned banking apps found.",
                                color = OKGREEN,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            // Each finding gets one row, in list order.
                            for (finding in list) {
                                AppFindingRow(finding)
                            }
                        }
                    }
                }
            }
        }
        // The footer is added in both branches, so it is always the last item.
        listScope.item { FraudShieldFooter() }
    }
}
