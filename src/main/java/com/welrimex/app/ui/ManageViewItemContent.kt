/*
 * Draws a row of two equal-width buttons under the rule list. One adds a blank rule to the shared
 * rules list. The other sends the whole list as the organization's policy from the caller's scope.
 * Busy is true around the network call, and after a successful save the rules and detail are
 * refreshed through reloadRules.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.portal.PortalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ManageViewItemContent(
    private val rules: SnapshotStateList<PortalApi.Rule>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val orgId: String,
    private val detail: MutableState<PortalApi.OrgDetail?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = remember<() -> Unit> {
                    { rules.add(PortalApi.Rule("", true, false, null, null, emptyList())) }
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("Add rule")
            }
            Button(
                onClick = {
                    scope.launch {
                        busy.value = true
                        val r = withContext(Dispatchers.IO) {
                            // The toList copy fixes what is posted, so edits to rules while the
                            // request runs don't change it.
                            PortalApi.setPolicy(context, orgId, rules.toList())
                        }
                        busy.value = false
                        // Only a null result counts as failure. Any other value is treated as
                        // saved.
                        if (r != null) {
                            showToast(context, "Policy saved")
                            reloadRules(rules, context, orgId, detail)
                        } else showToast(context, "Couldn't save policy")
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value
            ) { Text("Save policy") }
        }
    }
}
