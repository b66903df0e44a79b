/*
 * Top bar actions for the buy screen, driven by the shared phase and history flags.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BuyScreenTopBarContent(
    private val phase: MutableState<PayPhase>,
    private val showHistory: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // The History button shows only while idle with history hidden, and reading both states
        // here recomposes the bar when either changes.
        if (phase.value is PayPhase.Idle && !showHistory.value) {
            // remember keeps one action instance for as long as the button stays in composition.
            TextButton(onClick = remember { ShowHistoryAction(showHistory) }) { Text("History") }
        }
    }
}
