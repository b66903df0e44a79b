/*
 * Draws a full-width outlined button, as one lazy list item, that starts leaving the work policy.
 * It hands every state holder it receives on to the click handler.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import kotlinx.coroutines.CoroutineScope

class LeaveWorkPolicyButton(
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val enrolled: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Item() {
        // The handler sets busy to true when tapped, so the button is disabled at once and stays
        // disabled until the launched work clears busy again.
        OutlinedButton(
            onClick = LeaveWorkPolicyClick(
                scope,
                busy,
                context,
                enrolled,
                locked,
                cappedLabels,
                loading,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Leave work policy")
        }
    }
}
