/*
 * Draws one lazy-list item as an outlined button that, when tapped, starts ManageViewDeleteAction
 * in the caller's coroutine scope with onBack, busy, context and orgId. The busy state is also
 * handed to that action, and each recomposition reads it to decide whether the button takes taps.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Full-width outlined action button in ManageView; disabled while busy.
internal class ManageViewDeleteItem(
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val context: Context,
    private val orgId: String,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * itemScope is not used; the item needs only the values captured by the constructor.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    // A new action object is built on each tap, so each launch uses the values
                    // this item holds at that moment.
                    ManageViewDeleteAction(onBack, busy, context, orgId).invoke()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            content = ComposableSingletonsPortalScreenKt.deleteOrganisationLabel,
        )
    }
}
