/*
 * Builds a no-argument callback like the revoke one, but the seat state to send is a constructor
 * argument. Invoking it launches a coroutine that raises the busy flag, calls PortalApi.setSeat on
 * the IO dispatcher and then reloads or reports failure.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welrimex.app.portal.PortalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sets the seat to the given action off the main thread, then reloads the org on success.
internal class SeatActionLauncher(
        private val scope: CoroutineScope,
        private val busy: MutableState<Boolean>,
        private val context: Context,
        private val orgId: String,
        private val seat: PortalApi.Seat,
        private val action: String,
        private val rules: SnapshotStateList<PortalApi.Rule>,
        private val detail: MutableState<PortalApi.OrgDetail?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            val ok =
                    withContext(Dispatchers.IO) {
                        // The action string is passed through unchanged as the new state, so an
                        // action of "revoked" does the same work as RevokeSeatLauncher.
                        PortalApi.setSeat(context, orgId, seat.id, action)
                    }
            if (ok) reloadRules(rules, context, orgId, detail) else showToast(context, "Failed")
            // The busy flag clears after both the reload path and the toast path.
            busy.value = false
        }
    }
}
