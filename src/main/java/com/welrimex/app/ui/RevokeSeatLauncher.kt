/*
 * Builds a no-argument callback that starts a coroutine in the supplied scope. The coroutine sets
 * the shared busy flag, sends the seat's new state through PortalApi, then refreshes the rules and
 * org detail or shows a toast.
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

// Marks the seat as revoked off the main thread, then reloads the org on success.
internal class RevokeSeatLauncher(
        private val scope: CoroutineScope,
        private val busy: MutableState<Boolean>,
        private val context: Context,
        private val orgId: String,
        private val seat: PortalApi.Seat,
        private val rules: SnapshotStateList<PortalApi.Rule>,
        private val detail: MutableState<PortalApi.OrgDetail?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Busy is shared Compose state, so the UI sees it turn on before the network call.
            busy.value = true
            val ok =
                    withContext(Dispatchers.IO) {
                        PortalApi.setSeat(context, orgId, seat.id, "revoked")
                    }
            // After withContext returns, this resumes in the scope's own context, so the reload or
            // toast does not run on the IO pool.
            if (ok) reloadRules(rules, context, orgId, detail) else showToast(context, "Failed")
            busy.value = false
        }
    }
}
