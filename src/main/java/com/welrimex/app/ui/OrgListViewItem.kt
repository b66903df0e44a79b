/*
 * Draws the create-organisation tile as one lazy list item, with a name field, a row of type
 * chips, a create button, an optional status line and a pricing note. All inputs and outputs live
 * in MutableState objects owned by the caller. Edits made here are seen by that owner, and changes
 * made elsewhere show up on recomposition. Typing goes through OrgNameChanged and chip taps go
 * through TypeChipClick. The button passes all of this shared state, plus the coroutine scope and
 * context, to CreateOrgClick. The invoke operator can only be called inside a LazyItemScope.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.portal.PortalApi
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

internal class OrgListViewItem(private val newName: MutableState<String>, private val newType: MutableState<String>, private val busy: MutableState<Boolean>, private val scope: CoroutineScope, private val status: MutableState<String?>, private val context: Context, private val pendingOrgRef: MutableState<String?>, private val orgs: MutableState<List<PortalApi.Org>>) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        Tile(spacing = 8.dp) {
            OutlinedTextField(
                value = newName.value,
                onValueChange = remember { OrgNameChanged(newName) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { organisationNameLabel() })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The set of types is fixed at four; if newType holds any other value, no chip is
                // shown as selected.
                for (t in listOf("work", "school", "community", "sponsor")) {
                    FilterChip(
                        selected = newType.value == t,
                        onClick = remember(t) { TypeChipClick(t, newType) },
                        label = { TypeChipLabel(t).Content() }
                    )
                }
            }
            // Creating is allowed only when the name has non-whitespace text and busy is false;
            // for example, a name of two spaces leaves the button disabled.
            val canCreate = newName.value.isNotBlank() && !busy.value
            // This click handler is built fresh on every recomposition rather than being
            // remembered.
            Button(
                onClick = CreateOrgClick(
                    scope,
                    busy,
                    status,
                    context,
                    newName,
                    newType,
                    pendingOrgRef,
                    orgs
                ), enabled = canCreate,
                modifier = Modifier.fillMaxWidth()
            ) {
                with(CreateButtonLabel(busy)) { Content() }
            }
            // The status line appears only while status is non-null.
            if (status.value != null) Text(
                status.value!!,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary
            )
            Text(
                "The first organisations are included; extra ones are paid (you'll see the price on the web before charging).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
